/*
 * Holds the string key names used for registration parameters.
 */
package auth.protocol;

public final class RegisterKeys {
    public static String authKey        = "auth";
    public static String usernameKey     = "username";
    public static String tokenSetKey     = "tokenSet";
    public static String quickloginKey   = "quicklogin";
}
