/*
 * Holds a ++Spicy mapping task as read by SpicyParser: the connection data of the source and
 * target databases and the correspondences between their paths. resolveRelationalPath turns one of
 * those path strings into a table and an attribute.
 */
package de.valvoria.hpi.isg.efes.spicy;

import java.util.List;
import java.util.Objects;

/**
 * A ++Spicy mapping task: a relational source, a relational target and the correspondences between
 * their attributes.
 */
public class SpicyConfiguration {

    private final RelationalDataset source;

    private final RelationalDataset target;

    private final List<Correspondence> correspondences;

    public SpicyConfiguration(RelationalDataset source, RelationalDataset target, List<Correspondence> correspondences) {
        this.source = source;
        this.target = target;
        this.correspondences = correspondences;
    }

    public RelationalDataset getSource() {
        return this.source;
    }

    public RelationalDataset getTarget() {
        return this.target;
    }

    public List<Correspondence> getCorrespondences() {
        return this.correspondences;
    }

    /**
     * Splits a ++Spicy relational path of the form {@code <database>.<table>.<table>Tuple.<attribute>}.
     *
     * @throws IllegalArgumentException if the path has another shape
     */
    public static RelationalPath resolveRelationalPath(String path) {
        // trim removes outer blanks first; split drops trailing empty parts, so a path ending in a
        // dot loses that part.
        String[] parts = path.trim().split("\\.");
        int n = parts.length;
        // For example, db.orders.ordersTuple.id splits into 4 parts, and the third equals orders
        // plus Tuple. The result is table orders with attribute id. Parts before the last four are
        // ignored, and 3 or fewer parts are rejected.
        if (n < 4 || !parts[n - 2].equals(parts[n - 3] + "Tuple")) {
            throw new IllegalArgumentException("Not a relational path: " + path);
        }
        return new RelationalPath(parts[n - 3], parts[n - 1]);
    }

    /**
     * A relational database as ++Spicy names it. Equal if URI, login and password are equal.
     */
    public static class RelationalDataset {

        private final String dbUri;

        private final String dbLogin;

        private final String dbPassword;

        public RelationalDataset(String dbUri, String dbLogin, String dbPassword) {
            this.dbUri = dbUri;
            this.dbLogin = dbLogin;
            this.dbPassword = dbPassword;
        }

        public String getDbUri() {
            return this.dbUri;
        }

        public String getDbLogin() {
            return this.dbLogin;
        }

        public String getDbPassword() {
            return this.dbPassword;
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof also rejects null.
            if (!(obj instanceof RelationalDataset)) {
                return false;
            }
            RelationalDataset other = (RelationalDataset) obj;
            // Objects.equals lets fields the parser left null compare equal to null.
            return Objects.equals(this.dbUri, other.dbUri) && Objects.equals(this.dbLogin, other.dbLogin)
                    && Objects.equals(this.dbPassword, other.dbPassword);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields as equals, so equal datasets hash alike.
            return Objects.hash(this.dbUri, this.dbLogin, this.dbPassword);
        }
    }

    /**
     * Joins the source paths of a correspondence to its target path.
     */
    public static class Correspondence {

        /**
         * Paths in document order as SpicyParser reads them; the list may be empty.
         */
        private final List<String> sourcePaths;

        /**
         * Null when the correspondence has no target-path element.
         */
        private final String targetPath;

        public Correspondence(List<String> sourcePaths, String targetPath) {
            this.sourcePaths = sourcePaths;
            this.targetPath = targetPath;
        }

        public List<String> getSourcePaths() {
            return this.sourcePaths;
        }

        public String getTargetPath() {
            return this.targetPath;
        }
    }

    /**
     * A table and one of its attributes.
     */
    public static class RelationalPath {

        private final String table;

        private final String attribute;

        public RelationalPath(String table, String attribute) {
            this.table = table;
            this.attribute = attribute;
        }

        public String getTable() {
            return this.table;
        }

        public String getAttribute() {
            return this.attribute;
        }
    }
}
