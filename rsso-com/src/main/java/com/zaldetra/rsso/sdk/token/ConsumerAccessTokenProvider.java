package com.zaldetra.rsso.sdk.token;

import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.sdk.exception.SSOServiceException;
import com.zaldetra.rsso.sdk.service.ConsumerAccessService;

import java.io.Serializable;

import org.slf4j.Logger;

/**
 * The representation of the consumer's access token. The SSO Integration Service
 * provides consumer's tokens to those consumers who have been registered.
 * Instances of this class can be used to obtain a consumer's token.
 * Each instance of the class has status. A status of the consumer's token is
 * provided by the enumeration type {@link ConsumerAccessStatus}.
 * Working directly with the consumer's access can cause problems with
 * tokens. The status of tokens must be checked and tokens must be refreshed
 * before each service call.
 *
 */
public class ConsumerAccessTokenProvider implements Serializable {
	private static final Logger log = RSSOLoggerFacade.getLogger(ConsumerAccessTokenProvider.class);
	private static final long serialVersionUID = -3321282914312075839L;

	private ConsumerAccessStatus tokenStatus;
	private String tokenValue = null;
	private ConsumerAccessService consumerAccessService = null;
	

	/**
	 * Constructs an instance for the consumer's token.
	 * @param status the consumer's token status, an instance of the
	 * {@link ConsumerAccessStatus} 
	 * @param tokenValue the token value as a {@code String} instance.
	 * @param consumerAccessService an instance of the {@code ConsumerAccessService} and is used
	 * for refreshing the token.
	 */
	public ConsumerAccessTokenProvider(ConsumerAccessStatus status, 
									   String tokenValue, 
									   ConsumerAccessService consumerAccessService) {
		this.tokenStatus = status;
		this.tokenValue = tokenValue;
		this.consumerAccessService = consumerAccessService;
	}	

	
	
	/**
	 * Creates an instance with the status provided. Refreshing the token using
	 * instances of this class  is impossible.
	 * @param status the status, the instance of the {@link ConsumerAccessStatus}.
	 */
	public ConsumerAccessTokenProvider(ConsumerAccessStatus status) {
		// Leaves the token value and the consumer access service null, so calling refresh on such
		// an instance always throws SSOServiceException.
		log.debug("Consumer registration status '{}'", status);
		this.tokenStatus = status;
	}	


	
	/**
	 * Returns the token status.
	 * @return an instance of the {@link ConsumerAccessStatus} representing
	 * the consumer's token status.
	 */
	public ConsumerAccessStatus getStatus() {
		return tokenStatus;
	}

	/**
	 * Returns the consumer's token value.
	 * @return a {@code String} instance containing the consumer's token value.
	 */
	public String getTokenValue() {
		return this.tokenValue;
	}
	
	
	
	/**
	 * Refreshes the consumer's token. The new token value and status can be
	 * obtained by {@link #getTokenValue()} and {@link #getStatus()} methods.
	 * @param accessKey an access key, issued by RSSO.
	 * @return an updated status obtained when refreshing the token.
	 */
	public ConsumerAccessStatus refresh(String accessKey) {
		log.debug("Trying to refresh consumer access token '{}'", this);
		// Only the three-argument constructor supplies the service; without it there is nothing to
		// register again with.
		if (consumerAccessService == null) {
			log.error("Missing consumer access service: the issued token was not valid");
			throw new SSOServiceException("Missing consumer access service: the issued token was not valid.");
		}
		// Refreshing means registering again with the access key. The returned provider only
		// carries the new status and value.
		ConsumerAccessTokenProvider registeredConsumer = consumerAccessService.registerConsumer(accessKey);
		log.debug("Registered consumer. Token obtained '{}'", registeredConsumer);
		// Both fields are copied from the same response, so status and value always come from one
		// registration. Whatever the service returned replaces the current pair, whatever its
		// status.
		this.tokenStatus = registeredConsumer.tokenStatus;
		this.tokenValue = registeredConsumer.tokenValue;
		return tokenStatus;
	}
	
	
	
	
	/**
	 * Converts this instance to a {@code String}.
	 * @returns a {@code String} representing the consumer's token.
	 * A snapshot of this consumer's token is actual only at the moment 
	 * of when this method was called. 
	 */
	@Override
	public String toString() {
		return Str.concat("[Token status: '{}', Token value: '{}']",
						  	tokenStatus, new ObfuscatedToken(tokenValue));
	}
}
