/*
 * Holds one class-name string and checks whether it occurs in a comma-separated attribute value;
 * equality, hashing and copies depend only on that string.
 */
package jsv.layout;

import java.util.regex.Pattern;

public class ClassNameToken implements ClassToken {

    private final String token;

    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Rejecting null here keeps token non-null for equals, hashCode and matches.
     */
    public ClassNameToken(String token) {
        if (token == null) {
            throw new IllegalArgumentException();
        }
        this.token = token;
    }

    public boolean matches(String attributeToken) {
        // An empty token matches everything. Otherwise all spaces are removed and each
        // comma-separated name is compared exactly: "a, b" becomes "a,b", split to "a" and "b", so
        // token "b" matches.
        if ("".equals(this.token)) {
            return true;
        }
        attributeToken = SPACE_PATTERN.matcher(attributeToken).replaceAll("");
        for (String class_name : COMMA_PATTERN.split(attributeToken)) {
            if (token.equals(class_name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ClassNameToken.class != o.getClass()) return false;
        final ClassNameToken that = (ClassNameToken) o;
        return that.token.equals(token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @Override
    public String toString() {
        return getToken();
    }

    @Override
    public ClassToken copy() {
        return new ClassNameToken(getToken());
    }
}
