package com.zaldetra.rsso.commons;

/**
 * Token wrapper, which masks token value in log messages.
 *
 * Usage examples:
 *  log.debug("Unable to find subject for token {}", new ObfuscatedToken(tokenUUID));
 *  Str.concat("Unable to find subject for token {}", new ObfuscatedToken(tokenUUID));
 *
 * Masking is on by default. To disable token masking, set the property below to off
 * (i.e. -Dcom.bmc.rsso.commons.obfuscatedtoken.mask.token=off)
 */
public class ObfuscatedToken {

    public static final String MASK_TOKEN_OPTION = ObfuscatedToken.class.getCanonicalName().toLowerCase() + ".mask.token";
    private static final String DECORATION = "*****"; // prefix * suffix
    private final String token;
    private String obfuscated;

    public ObfuscatedToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        if (obfuscated == null) {
            obfuscated = String.valueOf(obfuscate(token));
        }
        return obfuscated;
    }

    private static boolean isMaskOff() {
        return System.getProperty(MASK_TOKEN_OPTION, "on").equalsIgnoreCase("off");
    }

    private static String obfuscate(String tokenId) {
        if (!isMaskOff() && tokenId != null && !tokenId.isEmpty()) {
            StringBuilder out = new StringBuilder(tokenId.length());
            if (tokenId.startsWith("VND_RSSO_V2.")) {
                return out.append(tokenId, 0, 22)
                        .append(DECORATION)
                        .append(tokenId.substring(tokenId.length() - 13))                     // keep the last 13 symbols
                        .toString();
            } else if (tokenId.length() > 31) {
                return out.append(tokenId, 0, 10)
                        .append(DECORATION)
                        .append(tokenId.substring(tokenId.length() - 13))                     // keep the last 13 symbols
                        .toString();
            } else {
                return out.append(tokenId, 0, 1)
                        .append(DECORATION)
                        .append(tokenId.substring(tokenId.length() - 1))                      // keep the last 1 symbol
                        .toString();
            }
        }
        return tokenId;
    }
}
