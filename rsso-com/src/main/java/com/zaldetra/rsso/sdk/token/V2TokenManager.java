package com.zaldetra.rsso.sdk.token;

import com.zaldetra.rsso.commons.CommonsUtil;
import com.zaldetra.rsso.commons.ObfuscatedToken;
import com.zaldetra.rsso.commons.RSSOLoggerFacade;
import com.zaldetra.rsso.sdk.SSOPrincipal;
import com.zaldetra.rsso.sdk.exception.TokenProcessingException;
import com.zaldetra.rsso.sdk.exception.UndecodedTokenException;
import com.zaldetra.rsso.sdk.exception.UnencodedTokenException;
import com.zaldetra.rsso.sdk.impl.SSOPrincipalImpl;
import com.zaldetra.rsso.sdk.impl.SSOTokenImplV2;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The V2 token encoder and decoder. Can detect if a token is an instance of V2
 * token. Data is encoded in base64 JSON.
 *
 */
public class V2TokenManager {

	
	private static final Logger log = RSSOLoggerFacade.getLogger(V2TokenManager.class);
	
	private V2TokenManager() {
		/*
		 * This does nothing.
		 */
	}
		
	
	/**
	 * Encodes the token to the {@code JWT} like base64 string.
	 * For example, {@code VND_RSSO_V2.eyJ0b2tlbkludm} ...
	 * <ul>
	 * <li>
	 * 	 {@code VND_RSSO_V2} is the delimiter, allowing token handlers to detect
	 *    the RSSO V2 token type</li>
	 * <li> 
	 * 	 {@code eyJ0b2tlbkludm}: The token data encoded as a base64 JSON string 
	 *  </li>
	 *  </ul>
	 * @param tokenV2 the token object.
	 * @return the encoded token.
	 * @throws TokenProcessingException when a problem is occurred during encoding
	 */
	public static String encode(SSOTokenImplV2 tokenV2) throws TokenProcessingException {
		
		String jsonToEncode;
		try {
			jsonToEncode = toJson(tokenV2);
		} catch (UnencodedTokenException e) {
			throw new TokenProcessingException(e);
		}
		
		// The payload is the base64 of the JSON. Standard base64 never contains a dot, so decode
		// can split on dots to recover it.
		String encodedToken = CommonsUtil.encodeBase64(jsonToEncode);
		
		log.debug("Encoded token string is '{}'", encodedToken);
		
		// The prefix includes the dot that isV2Token checks for. Changing it means changing
		// isV2Token as well.
		return "VND_RSSO_V2." + encodedToken;
	}
	
	/**
	 * Detects if the token is an instance of the {@code V2} token.
	 * @param token the string representation of the token to be decoded or not.
	 *  See {@link #encode(SSOTokenImplV2)} for details.
	 * @return {@code true} if the token is an instance of the {@code V2} token.	  
	 */
	public static boolean isV2Token(String token) {
		// This is a plain prefix test. The payload is not validated, so decode can still fail for
		// a token that passes here.
		return token.startsWith("VND_RSSO_V2.");
	}
	
	/**
	 * Decodes the token from {@code String} to {@code SSOTokenImplV2}.
	 * @see #encode(SSOTokenImplV2)
	 * @param token the string representation of the token to be decoded. 
	 * See {@link #encode(SSOTokenImplV2)} for details.
	 * @return the {@code V2} token object.
	 * 
	 * @throws TokenProcessingException when a problem is occurred during decoding
	 */
	public static SSOTokenImplV2 decode(String token) throws TokenProcessingException {
		// Expects the form prefix.payload, with index 1 holding the base64 JSON:
		// "VND_RSSO_V2.eyJ..." gives "eyJ...". The prefix is not checked here; getTokenID calls
		// isV2Token first.
		String[] tokenParts = token.split("\\.");
	
		try {
			String jsonToDecode = CommonsUtil.decodeBase64(tokenParts[1]);
			return fromJson(jsonToDecode);
		} catch (UndecodedTokenException | IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new TokenProcessingException(e);
		}

	}
	
	/**
	 * Converts the {@code SSOTokenImplV2} object to the JSON string.
	 * @param tokenV2 the token object.
	 * @return the string representation of the token's data.
	 * @throws UnencodedTokenException when a problem is occurred during encoding
	 */
	private static String toJson(SSOTokenImplV2 tokenV2) throws UnencodedTokenException {
		try {
			// Serialized with default Gson, without the custom deserializer. The JSON keys read in
			// SSOTokenImplV2Deserializer must match what this writes.
			String json = new GsonBuilder().create().toJson(tokenV2);
			log.debug("Encoded token V2 payload '{}'", json);
			return json;
		} catch (Exception e) {
			log.error("Token data can't be converted to JSON", e);
			throw new UnencodedTokenException(e);
		}
	}

	
	/**
	 * Converts the string representation of {@code SSOTokenImplV2}
	 * to the instance of {@code SSOTokenImplV2}.
	 * See {@link #encode(SSOTokenImplV2)} for details.
	 * @param jsonToDecode the JSON string.
	 * @return the V2 token.
	 * @throws UndecodedTokenException when a problem is occurred during decoding.
	 */
	private static SSOTokenImplV2 fromJson(String jsonToDecode) throws UndecodedTokenException {
		
		try {
			GsonBuilder customGsonBuilder = new GsonBuilder();
			customGsonBuilder.registerTypeAdapter(SSOTokenImplV2.class, new SSOTokenImplV2Deserializer());
						
			return customGsonBuilder.create().fromJson(jsonToDecode, SSOTokenImplV2.class);
		} catch (RuntimeException e) {
			// also a missing field or a payload that is not an object
			if(!CommonsUtil.isNullOrEmpty(jsonToDecode) && log.isDebugEnabled()) {
				log.debug("Token V2 source is '{}'", generateJsonSourceForError(jsonToDecode));
			}
			log.error("Token data can't be converted from JSON", e);
			throw new UndecodedTokenException(e);
		}
	}
	
	
	/**
	 * The custom JSON deserializer for the {@code SSOTokenImplV2} class,
	 * needed to deserialize the {@code SSOTokenImplV2} user principal object
	 * as a {@code SSOPrincipalImpl} object for usage in {@code SSOTokenImplV2} class.
	 *
	 */
	private static class SSOTokenImplV2Deserializer implements JsonDeserializer<SSOTokenImplV2> {
		
		@Override
		public SSOTokenImplV2 deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) {
		    JsonObject jToken = (JsonObject)  json;
		    // principal and eat are optional and become null when absent. Inside principal, name
		    // and domainTenant are required and tenant is optional. At the top level, tokenId, srv
		    // and rlm are required.
		    JsonObject jUserPrincipal = jToken.getAsJsonObject("principal");	
		    SSOPrincipal userPrincipal = null;
		    if (jUserPrincipal != null) {
		    	userPrincipal = new SSOPrincipalImpl(
		    					jUserPrincipal.get("name").getAsString(), 
		    					jUserPrincipal.get("domainTenant").getAsString(),
		    					jUserPrincipal.get("tenant") != null ? 
		    							jUserPrincipal.get("tenant").getAsString()
		    							: null);
		    }
		    // uses 'eat' instead of 'expirationTime' to make token smaller
		    Long expirationTime = jToken.get("eat") == null
		    						? null
		    						: jToken.get("eat").getAsLong();
		    
		    return new SSOTokenImplV2(jToken.get("tokenId").getAsString(),
		    						  userPrincipal,
	    							  jToken.get("srv").getAsString(),
	    							  jToken.get("rlm").getAsString(),
	    							  expirationTime);
		    
		}
	}
	
	/**
	 * Constructs a {@code String} instance containing the {@code V2} token ID.
	 * @param token the token string.
	 * @return the {@code V2} token's ID.
	 */
	public static String getTokenID(String token) {
		String tokenID = token;
		// A non-V2 token is returned unchanged as its own ID. A V2 token that fails to decode
		// yields null rather than an exception.
		if (isV2Token(token)) {
			try {
				tokenID = decode(token).getTokenID();
				log.debug("V2 Token is decoded. Extracted token '{}'", new ObfuscatedToken(tokenID));
			} catch (TokenProcessingException e) {
				log.error("V2 Token can't be decoded.", e);
				tokenID = null;
			}
		}
		return tokenID;
	}
	
	/**
	 * Converts the JSON string to its {@code String} representation with obfuscated
	 * token ID.
	 * @param json the JSON data.
	 * @return the {@code String} representation of JSON data.
	 */
	static String generateJsonSourceForError(String json) {
		StringBuilder msg = new StringBuilder("{");
		Map<String, String> jsonPairs = Arrays.stream(json.split(","))
					 .map(s -> s.split("\":"))
					 .filter(a -> a.length > 1)
					 .collect(Collectors.toMap(a -> a[0], a -> a[1], (first, second) -> second));

		for (Map.Entry<String, String> entry : jsonPairs.entrySet()) {
			String key = entry.getKey();
			msg.append(key.replaceAll("\\{","").replaceAll("\"","")).append(":");
			String value = entry.getValue();
			if (key.toLowerCase().contains("tokenid")) {
				value = new ObfuscatedToken(entry.getValue()).toString();
			}
			msg.append(value.replaceAll("}","")).append(",");
		}
		// Drops the trailing comma left by the loop, or the opening brace when no pair was found.
		msg.replace(msg.length() - 1, msg.length(), "");
		msg.append("}");
		
		return msg.toString();
	}

}
