/*
 * Extracts the userName claim from a JWT string by decoding it. A main method builds a sample
 * HMAC256-signed token with that claim, decodes it again and prints both results.
 */
package com.valsalin.framework.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

/**
 * jwt工具类
 */
public class JwtAuthHelper {

    private JwtAuthHelper() {

    }

    public static String getUserName(String token) {
        try {
            // A malformed token raises JWTDecodeException and yields null; a token without the
            // claim also gives null from asString.
            DecodedJWT jwt = JWT.decode(token);
            return jwt.getClaim("userName").asString();
        } catch (JWTDecodeException e) {
            return null;
        }
    }

    /**
     * Signs a token whose expiry is the current time, then decodes it and prints the token and the
     * recovered user name.
     */
    public static void main(String[] args) {
        try {
            Date date = new Date(System.currentTimeMillis());
            Algorithm algorithm = Algorithm.HMAC256("<HMAC_SECRET>");
            String token = JWT.create()
                    .withClaim("userName", "demo_user")
                    .withExpiresAt(date)
                    .sign(algorithm);
            System.out.println("token------1--" + token);

            DecodedJWT jwt = JWT.decode(token);
            String userName = jwt.getClaim("userName").asString();
            System.out.println("userName------1--" + userName);
        } catch (JWTDecodeException e) {
            //Invalid token
        }

    }
}
