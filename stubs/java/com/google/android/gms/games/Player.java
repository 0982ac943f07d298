// Stand-in for Play Games' Player: the id is "g" and 20 digits derived from the account's email,
// the display name is the email's local part.
package com.google.android.gms.games;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(String email) {
        String digits;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            digits = new BigInteger(1, hash).mod(BigInteger.TEN.pow(20)).toString();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
        playerId = "g" + "0".repeat(20 - digits.length()) + digits;
        displayName = email.substring(0, email.indexOf('@'));
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
