package com.zaldetra.rsso.sdk.token;

/**
 * The enumeration representing a possible status of the consumer's token.
 *
 */
public enum ConsumerAccessStatus {

	/**
	 * A consumer token has been obtained. We can call services using it.
	 */
	OBTAINED,
	
	/**
	 * The consumer token couldn't be obtained as the service version 
	 * is incompatible with the requested one.
	 */
	INCOMPATIBLE,
	
	/**
	 * The registration request was rejected. 
	 * Perhaps the access key was invalid or not sent.
	 */
	REJECTED
	
}
