package de.valvoria.hpi.isg.efes.spicy.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Extra table-to-table mappings beside a ++Spicy scenario, read from a file such as
 * {@code <tableMappings><tableMapping source="src_db.album" target="tgt_db.release"/></tableMappings>}.
 * Source and target are the full names of table nodes ({@code <database>.<table>}).
 */
@XmlRootElement(name = "tableMappings")
public class TableMappingConfiguration {

    /**
     * Starts as an empty list, so a configuration built in code can take mappings before any
     * setter is called.
     */
    private List<TableMapping> tableMappings = new ArrayList<>();

    /**
     * Any JAXBException is rethrown as an unchecked RuntimeException, so callers need no checked
     * handling. A new JAXBContext is built on every call.
     */
    public static TableMappingConfiguration load(File file) {
        try {
            return (TableMappingConfiguration) JAXBContext.newInstance(TableMappingConfiguration.class)
                    .createUnmarshaller().unmarshal(file);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each repeated tableMapping child element becomes one entry of this list.
     */
    @XmlElement(name = "tableMapping")
    public List<TableMapping> getTableMappings() {
        return this.tableMappings;
    }

    public void setTableMappings(List<TableMapping> tableMappings) {
        this.tableMappings = tableMappings;
    }

    /**
     * Maps a source table node to a target table node.
     */
    public static class TableMapping {

        private String source;

        private String target;

        /**
         * source and target are read as XML attributes. If an attribute is absent, its field stays
         * null.
         */
        @XmlAttribute
        public String getSource() {
            return this.source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        @XmlAttribute
        public String getTarget() {
            return this.target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }
}
