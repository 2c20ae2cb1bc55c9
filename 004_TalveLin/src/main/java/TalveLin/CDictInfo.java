/*
 * Holds the settings of one layer stored at a database path. Its title and name both start as the
 * layer string, with a default paint definition and a scale range from 0 to 100000.
 */
package TalveLin;

import ValdeTo.CPaintDef;

public class CDictInfo {

        public String DbPath = null;
        public String Title = null;
        public String Name = null;
        public CPaintDef PaintDef = new CPaintDef();
        public CdbField Ident = null;
        public CdbField Descript = null;
        public double MinScale = 0;
        public double MaxScale = 100000;

// Methods

    public CDictInfo(String DbPath, String Layer) {
        Title = Layer;
        Name = Layer;
        this.DbPath = DbPath;
    }

}
