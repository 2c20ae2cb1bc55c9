/*
 * Converts arrays of point coordinates in place between coordinate systems, each made of a datum
 * (ellipsoid plus seven Helmert parameters) and a projection. Transform first turns the source
 * coordinates back into longitude/latitude in radians. DatumShift then goes through geocentric
 * XYZ, using WGS84 as the pivot datum, and returns to longitude/latitude on the target ellipsoid.
 * Finally the target projection produces the output units. Four predefined systems are built once
 * during class initialization and shared as static fields. DatumShift relies on PCS_WGS84_LOLA as
 * its WGS84 reference.
 */
package ValdeTo;

public class CGeoTrans
{
	/**
	 * Filled by InitStatics during class initialization; DatumShift dereferences
	 * PCS_WGS84_LOLA.Datum, so these must be set before any datum shift runs.
	 */
	public static ProjectedCoordinateSystem PCS_WGS84_LOLA = null;
	public static ProjectedCoordinateSystem PCS_DHDN_LOLA  = null;
	public static ProjectedCoordinateSystem PCS_WGS84_UTM  = null;
	public static ProjectedCoordinateSystem PCS_DHDN_GKK   = null;

	/**
	 * Each value is stored as the EPSG field of the matching predefined system built in
	 * InitStatics.
	 */
	public static int BaseWGS84 = 4326;                    // Datum-id für Länge/Breite
	public static int BaseUTM32 = 4647;                    // Datum-id für Meter
	public static int BaseDHDN  = 4314;                    // Datum-id für Länge/Breite
	public static int BaseGKK4  = 31468;                   // Datum-id für Meter
	/**
	 * Exists only to run InitStatics when the class is initialized; static fields initialize in
	 * textual order, so the Base constants above must stay declared before this line or
	 * InitStatics would read them as 0.
	 */
	private static boolean PcsInit = InitStatics();        // Konstanten Initialisierung

	/**
	 * Initialisiert benötigte Datum- und Projektionsparameter.
	 * @return
	 */
	private static boolean
		InitStatics() {
			// The longitude/latitude system and the projected system of each datum share one
			// DatumDefinition instance, so changing that datum changes both systems.
			DatumDefinition WGS84 = new DatumDefinition();
			DatumDefinition DHDN  = new DatumDefinition();
			if (WGS84.SetDatum(DatumDefinition.DatumDef.WGS84)) {
				PCS_WGS84_LOLA = new ProjectedCoordinateSystem(BaseWGS84, WGS84, new ProjLoLa(WGS84));
				PCS_WGS84_UTM  = new ProjectedCoordinateSystem(BaseUTM32, WGS84, new ProjUTM(WGS84));
			}
			if (DHDN.SetDatum(DatumDefinition.DatumDef.DHDN)) {
				PCS_DHDN_LOLA = new ProjectedCoordinateSystem(BaseDHDN, DHDN, new ProjLoLa(DHDN));
				PCS_DHDN_GKK  = new ProjectedCoordinateSystem(BaseGKK4, DHDN, new ProjGKK(DHDN));
			}
			return true;
		} // InitStatics.

	/**
	 * Transformiert die übergebenen Punktkoordinaten vom Quell- ins Zielsystem.
	 * @param PcsSrc = Quell-PCS
	 * @param PcsDst = Ziel-PCS
	 * @param PtX    = Koordinatenfeld 'longitude'
	 * @param PtY    = Koordinatenfeld 'latitude'
	 * @param PtZ    = Koordinatenfeld 'height'
	 * @return        Fehlermeldung im Fehlerfall
	 */
	public String
		Transform(
			ProjectedCoordinateSystem PcsSrc,
			ProjectedCoordinateSystem PcsDst,
			double[] PtX,
			double[] PtY,
			double[] PtZ) {
			// Stays null on success; on failure the arrays may already hold intermediate values
			// from the steps that completed.
			String Error  = null;
			try {
				// Only the lengths are checked; a null array raises an exception that the catch
				// below turns into the returned message.
				if (PtX.length != PtY.length || PtY.length != PtZ.length) {
					throw new Exception("input arrays have different length.");
				}
				// After this call the arrays hold radians; PtZ (height) is never touched by
				// Project or ReProject, only by the datum shift.
				PcsSrc.Proj.ReProject(PtX, PtY);    // Zurückrechnen auf Länge/Breite.
				DatumShift(PcsSrc, PcsDst, PtX, PtY, PtZ);                
				PcsDst.Proj.Project(PtX, PtY);
			}
			catch (Exception ex) {
				Error = "GeoTrans.Transform " + ex.getClass().getName() + " Error: " + ex.getMessage();
				ex.printStackTrace();
			}
			return Error;
		}

	void
		DatumShift(
			ProjectedCoordinateSystem PcsSrc,
			ProjectedCoordinateSystem PcsDst,
			double[]                  PtX,   double[] PtY,   double[] PtZ)
					throws Exception {
			// Decides the route: no shift when the datums compare equal; otherwise geodetic to
			// geocentric on the source ellipsoid, into WGS84 unless the source is WGS84, out of
			// WGS84 unless the target is WGS84, then back to geodetic on the target ellipsoid. For
			// example, DHDN to WGS84 runs only the first Helmert step.
			if (PcsSrc.Datum.Def == DatumDefinition.DatumDef.UNDEFINED) {
				throw new Exception("invalid source datum definition.");
			}
			if (PcsDst.Datum.Def == DatumDefinition.DatumDef.UNDEFINED) {
				throw new Exception("invalid destination datum definition.");
			}
			// With equal datums the heights pass through unchanged and the geocentric round trip,
			// with its rounding, is skipped.
			if (PcsSrc.Datum.CompareTo(PcsDst.Datum)) {
				return;
			}
			// The WGS84 checks below are required because the WGS84 Helmert array is all zero and
			// both Helmert methods throw on a zero translation.
			GeodeticToGeocentric(PcsSrc.Datum.a, PcsSrc.Datum.es, PtX, PtY, PtZ);
			if (!PcsSrc.Datum.CompareTo(PCS_WGS84_LOLA.Datum)) {              // Quelle wird nach WGS84 transformiert.
					GeocentricToWGS84(PcsSrc, PtX, PtY, PtZ);
			}
			if (!PcsDst.Datum.CompareTo(PCS_WGS84_LOLA.Datum)) {              // Ziel wird von WGS84 transformiert.
					GeocentricFromWGS84(PcsDst, PtX, PtY, PtZ);
			}
			GeocentricToGeodetic(PcsDst.Datum.a, PcsDst.Datum.es, PtX, PtY, PtZ);
		}

	void
		GeodeticToGeocentric(double Ellips_a, double Ellips_es, double[] PtX, double[] PtY, double[] PtZ)
					throws Exception {
			double HalfPI = Math.PI / 2;
			int    idx, len;
			len = PtX.length;
			for (idx = 0; idx < len; idx++) {
				double Lo, La, He, La_Sin, La_Cos, La_Sin2, Rn, He_Cos;

				Lo = PtX[idx];
				La = PtY[idx];
				He = PtZ[idx];
				// A single wrap maps longitudes in (PI, 3PI] into (-PI, PI]; sine and cosine below
				// give the same result either way.
				if (Lo > Math.PI) Lo -= 2 * Math.PI;

				// Latitudes up to 0.1% beyond the pole are clamped to exactly ±PI/2; for example
				// 1.5712 becomes 1.5708, while anything past about 1.5724 throws.
				if (La < -HalfPI && La > -1.001 * HalfPI) {
					La = -HalfPI;
				}
				else if (La > HalfPI && La < 1.001 * HalfPI) {
					La = HalfPI;
				}
				else if (La < -HalfPI || La > HalfPI) {    /* latitude out of range */
					throw new Exception("GeodeticToGeocentric: Point[" + idx + "] = " + La + "; latitude out of range.");
				}
				La_Sin  = Math.sin(La);
				La_Cos  = Math.cos(La);
				La_Sin2 = La_Sin * La_Sin;
				// Rn is the prime-vertical radius a/sqrt(1 - e² sin²φ); with φ = 0, λ = 0 and h =
				// 0 on WGS84, Rn = a, so the point becomes (6378137, 0, 0).
				Rn = Ellips_a / (Math.sqrt(1.0 - Ellips_es * La_Sin2));
				He_Cos = (Rn + He) * La_Cos;
				PtX[idx] = He_Cos * Math.cos(Lo);
				PtY[idx] = He_Cos * Math.sin(Lo);
				PtZ[idx] = (Rn * (1 - Ellips_es) + He) * La_Sin;
			} // for idx.
		} // GeodeticToGeocentric.

	void
		GeocentricToGeodetic(
			double Ellips_a, double Ellips_es,
			double[] PtX, double[] PtY, double[] PtZ)
					throws Exception {
			int    idx, len;
			double e4, Ellips_b, es1, a2, b2, E2, ep2;

			// Ellipsoid constants shared by every point: b is the semi-minor axis, E2 = a² - b²
			// and ep2 is the second eccentricity squared.
			e4 = Ellips_es * Ellips_es;
			es1 = 1.0 - Ellips_es;
			// A zero eccentricity is treated as a sphere, which makes E2 and ep2 zero.
			Ellips_b = (Ellips_es != 0.0) ? Ellips_a * Math.sqrt(es1) : Ellips_a;
			a2 = Ellips_a * Ellips_a;
			b2 = Ellips_b * Ellips_b;
			E2 = a2 - b2;
			ep2 = E2 / b2;

			len = PtX.length;
			for(idx = 0; idx < len; idx++) {
				double Lo, La, He, Z, Z2, r, r2, F, G, c, s, P, Q, ro, t, V, zo;

				Z  = PtZ[idx];
				Z2 = Z * Z;
				r2 = PtX[idx] * PtX[idx] + PtY[idx] * PtY[idx];
				r  = Math.sqrt(r2);
				// Closed-form solution for the geodetic latitude: F, G, c, s, P and Q lead to ro,
				// the distance from the axis of the point's foot on the ellipsoid, and zo, which
				// then give the latitude and height without iteration.
				F  = 54 * b2 * Z2;
				G  = r2 + es1 * Z2 - Ellips_es * E2;
				c  = Ellips_es * Ellips_es * r2 * F / (G * G * G);
				s  = Math.pow(1 + c + Math.sqrt(c * c + 2 * c), 1.0 / 3);
				P  = F / (3 * (1 + s + 1 / s) * (1 + s + 1 / s) * G * G);
				Q  = Math.sqrt(1.0 + 2 * e4 * P);
				ro = -Ellips_es * P * r / (1.0 + Q) + Math.sqrt(0.5 * a2 * (1.0 + 1.0 / Q) - es1 * P * Z2 / (Q * (1.0 + Q)) - 0.5 * r2 * P);
				t  = (r - Ellips_es * ro) * (r - Ellips_es * ro);
				V  = Math.sqrt(t + es1 * Z2);
				zo = b2 * Z / (Ellips_a * V);

				Lo = Math.atan2(PtY[idx], PtX[idx]);
				// When r is 0 (a point on the axis), the quotient is ±infinity and atan returns
				// ±PI/2.
				La = Math.atan((Z + ep2 * zo) / r);

				// Points with X or Y exactly zero take the closed-form height. Example: (6378137,
				// 0, 0) on WGS84 gives ro = a, V = a(1-es), and b²/(a·V) = 1, so height 0,
				// latitude 0 and longitude 0.
				if (PtX[idx] == 0.0 || PtY[idx] == 0.0) {
					He = Math.sqrt(t + Z2) * (1 - b2 / (Ellips_a * V));
				}
				else {
					double T0, S0, BS, BC, S3, SM;

					// Other points average the closed-form latitude with a second estimate built
					// from a scaled Z, and take their height from that second estimate.
					T0 = 1.0026 * Z;
					S0 = Math.sqrt(T0 * T0 + r2);
					BS = T0 / S0;
					BC = r / S0;
					S3 = BS * BS * BS;
					t  = Z + (Ellips_b * ep2 * S3);
					SM = r - Ellips_a * Ellips_es * BC * BC * BC;
					s  = Math.sqrt(t * t + SM * SM);
					La = 0.5 * (La + Math.atan(t / s / (SM / s)));
					He = Z * (s / t) + Ellips_a / Math.sqrt(1 - Ellips_es * (t / s) * (t / s)) * (Ellips_es - 1);
				} // if...
				PtX[idx] = Lo;
				PtY[idx] = La;
				PtZ[idx] = He;
			} // for idx.
		} // GeocentricToGeodetic.

	void
		GeocentricToWGS84(ProjectedCoordinateSystem Pcs, double[] PtX, double[] PtY, double[] PtZ)
					throws
						Exception {
			// At least one translation must be nonzero, else this throws. A datum without any
			// shift cannot be transformed here.
			if ( Pcs.Datum.Helmert[0] != 0.0
			  || Pcs.Datum.Helmert[1] != 0.0
			  || Pcs.Datum.Helmert[2] != 0.0) {
				double Dx_BF = Pcs.Datum.Helmert[0];
				double Dy_BF = Pcs.Datum.Helmert[1];
				double Dz_BF = Pcs.Datum.Helmert[2];
				double Rx_BF = Pcs.Datum.Helmert[3];
				double Ry_BF = Pcs.Datum.Helmert[4];
				double Rz_BF = Pcs.Datum.Helmert[5];
				double M_BF  = (Pcs.Datum.Helmert[6] != 0.0) ? Pcs.Datum.Helmert[6] : 1.0;
				int idx, len;
				// The rotation/scale branch runs if any of these four is nonzero; a zero scale
				// counts as 1. Otherwise only the translation is applied.
				if (Pcs.Datum.Helmert[3] != 0.0       // Rotationsglieder > 0 ?
				 || Pcs.Datum.Helmert[4] != 0.0
				 || Pcs.Datum.Helmert[5] != 0.0
				 || Pcs.Datum.Helmert[6] != 0.0) {    // Mastab-Bezugswert ungleich 0?
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						double tx, ty, tz;    // WGS84 Ergebnispunkte

						// Linearized small-angle rotation: the rotations are in radians and M_BF
						// is the scale factor produced by SetHelmert. The rotated vector is scaled
						// and then translated.
						tx = M_BF * (       + PtX[idx] - Rz_BF * PtY[idx] + Ry_BF * PtZ[idx]) + Dx_BF;
						ty = M_BF * (Rz_BF * PtX[idx] +        + PtY[idx] - Rx_BF * PtZ[idx]) + Dy_BF;
						tz = M_BF * (-Ry_BF* PtX[idx] + Rx_BF * PtY[idx] + PtZ[idx])          + Dz_BF;
						PtX[idx] = tx;
						PtY[idx] = ty;
						PtZ[idx] = tz;
					}
				} // if (Rotationsglieder...)
				else {
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						PtX[idx] += Dx_BF;
						PtY[idx] += Dy_BF;
						PtZ[idx] += Dz_BF;
					}
				} // if.. else..
			} // if (Translationslieder)
			else {
				// This is the case for the WGS84 datum itself, which is why DatumShift never
				// passes a WGS84 system here.
				throw new Exception("GeocentricToWGS84: invalid empty Helmert parameter.");
			}
		} // GeocentricToWGS84.

	void
		GeocentricFromWGS84(ProjectedCoordinateSystem Pcs, double[] PtX, double[] PtY, double[] PtZ)
					throws Exception {
			if ( Pcs.Datum.Helmert[0] != 0.0
			  || Pcs.Datum.Helmert[1] != 0.0
			  || Pcs.Datum.Helmert[2] != 0.0) {
				double Dx_BF = Pcs.Datum.Helmert[0];
				double Dy_BF = Pcs.Datum.Helmert[1];
				double Dz_BF = Pcs.Datum.Helmert[2];
				double Rx_BF = Pcs.Datum.Helmert[3];
				double Ry_BF = Pcs.Datum.Helmert[4];
				double Rz_BF = Pcs.Datum.Helmert[5];
				double M_BF  = (Pcs.Datum.Helmert[6] != 0.0) ? Pcs.Datum.Helmert[6] : 1.0;
				int    idx, len;
				if (Pcs.Datum.Helmert[3] != 0.0    // Rotationsglieder > 0
				 || Pcs.Datum.Helmert[4] != 0.0
				 || Pcs.Datum.Helmert[5] != 0.0
				 || Pcs.Datum.Helmert[6] != 0.0) { // Mastab-Bezugswert ungleich 0
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						double tx, ty, tz;     // Ergebnispunkte im Zieldatum

						// Reverses the forward step: subtract the translation, divide by the
						// scale, then apply the transposed rotation (signs of the rotation terms
						// flipped), which undoes the forward rotation to first order in the small
						// angles.
						tx = (            PtX[idx] - Dx_BF) / M_BF;
						ty = (            PtY[idx] - Dy_BF) / M_BF;
						tz = (            PtZ[idx] - Dz_BF) / M_BF;
						PtX[idx] = tx +                      Rz_BF * ty - Ry_BF * tz;
						PtY[idx] =    - Rz_BF * tx + ty +                 Rx_BF * tz;
						PtZ[idx] =      Ry_BF * tx - Rx_BF * ty +   tz;
					}
				} // if (Rotationsglieder)
				else {
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						PtX[idx] -= Dx_BF;
						PtY[idx] -= Dy_BF;
						PtZ[idx] -= Dz_BF;
					}
				} // if.. else..
			} // if (Translationslieder)
			else {
				throw new Exception("GeocentricFromWGS84: invalid empty Helmert parameter.");
			}
		} // GeocentricFromWGS84.

	/**
	 * Datenstruktur PCS
	 */
	public static class
		ProjectedCoordinateSystem
			implements
				Cloneable {
			/**
			 * Carries the identifier passed to the constructor; nothing in the transformation
			 * reads it.
			 */
			public int               EPSG = 0;
			public DatumDefinition   Datum = null;
			public Projection        Proj = null;

			public ProjectedCoordinateSystem() {
			}

			public ProjectedCoordinateSystem(
				int EpsgDef, DatumDefinition DatumDef, Projection ProjDef) {
				Datum = DatumDef;
				Proj  = ProjDef;
				EPSG  = EpsgDef;
			}

			/**
			 * The clone gets its own copy of the datum and the projection. A failed clone prints
			 * the exception and returns null.
			 */
			public Object clone() {
				ProjectedCoordinateSystem NewClone;
				Object Cloned = null;
				try {
					NewClone = (ProjectedCoordinateSystem)super.clone();
					if (NewClone.Datum != null) {
						NewClone.Datum = (DatumDefinition)NewClone.Datum.clone();
						if ( NewClone.Proj != null) {
							NewClone.Proj = (Projection)NewClone.Proj.clone();
							// Makes the cloned projection use the cloned datum, keeping the
							// one-shared-datum layout of the original. Projection.clone copies
							// field by field, so the en coefficient array remains shared with the
							// original.
							NewClone.Proj.Datum = NewClone.Datum;
						}
					}
					else {
						// Without a datum the clone also drops its projection and identifier.
						NewClone.Proj = null;
						NewClone.EPSG = 0;
					}
					Cloned = NewClone;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return Cloned;
			}
		} // Typedef PCS

	/**
   * Ellipsoid- und Helmert-Definitionen
	 */
	static class
		DatumDefinition
			implements Cloneable {
			public enum DatumDef {    // Definierte Bezugssysteme:
				UNDEFINED,
				SELFDEFINED,              // Benutzerdefiniert
				WGS84,                    // WGS84-Global
				DHDN                      // PotsdamDatum/DHDN
			}

			/**
			 * DatumShift rejects UNDEFINED, and CompareTo matches WGS84 and DHDN by this name
			 * alone.
			 */
			public DatumDef Def = DatumDef.UNDEFINED;    // Datum-Bezeichnung
			/**
			 * a is the semi-major axis in metres. After SetDatum, rf holds the flattening itself
			 * (1 divided by the inverse flattening passed in).
			 */
			public double a, rf;                         // Ellipsoid-Bezugswerte, rf = Abplattung (flattening)
			public double es;                            // (ellipsoidal eccentricity)**2
			/**
			 * Order is tx, ty, tz in metres, then rx, ry, rz in radians after SetHelmert, then the
			 * scale factor 1 + ppm/1e6, or 0 when no scale is given.
			 */
			public double[] Helmert = null;              // Helmert-Parameter (Bezugssystem -> WGS84 Geozentrisch)

			public DatumDefinition() {
			}

			/**
       * Klonen mit Deep-Copy der Sub-Objekte
			 * @return - Clone oder null im Fehlerfall
			 */
			public Object clone() {
				Object Cloned = null;
				try {
					Cloned = super.clone();
					DatumDefinition ClonedDatum = (DatumDefinition)Cloned;
					if ( ClonedDatum.Helmert != null) {
						ClonedDatum.Helmert = (double[])ClonedDatum.Helmert.clone();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				return Cloned;
			}

			/**
       * Initialisiert die Datumstypen.
			 * @param Datum - Typ: WGS84, DHDN
			 * @return      - false, wenn der angeforderte Typ nicht unterstützt wird.
			 */
			public boolean SetDatum(DatumDef Datum) {
				// Only WGS84 and DHDN are filled in; for any other value the object is left
				// unchanged and false is returned.
				if (Datum == DatumDef.WGS84) {
					// A new array literal on every call matters: SetHelmert converts the array in
					// place and keeps it, so a reused array would be converted twice.
					SetDatum(
						Datum,
						6378137.0, 298.257223563,
						new double[] { 0.000, 0.000, 0.000, 0.0, 0.0, 0.0, 0.0 });
					return true;
				}
				else if (Datum == DatumDef.DHDN) {
					SetDatum(
						Datum,
						6377397.155, 299.1528128,
						new double[] { 610.995600, 73.3330, 419.1500, 0.767330, -0.151280, -1.711720, 5.2331e0 });
					return true;
				}
				return false;
			} // SetDatum.

			/**
       * Weist Basisparameter zu.
			 * @param Datum    = Typ
			 * @param a        = große Halbachse
			 * @param f        = Kehrwert der Abplattung (1/f)
			 * @param helmert  = TransformationsFeld, Besonderheiten:
			 *                   Index 3-5 Rotation in Bogensekunden, 6 Maßstab in ppm
			 */
			public void
				SetDatum(
					DatumDef Datum,
					double a , double f, double[] helmert) {
					SetHelmert(helmert);
					this.a   = a;
					// For WGS84, 1/298.257223563 gives about 0.0033528.
					rf  = 1.0 / f;
					// Squared eccentricity e² = f(2 - f); for WGS84 about 0.00669438.
					es  = rf * (2.0 - rf);
					Def = Datum;
				} // SetDatum.

			/**
			 * Konvertiert Transformationsparameter, wird von SetDatum() intern aufgerufen.
			 * @param helmert   - Originalfeld
			 */
			protected void
				SetHelmert(double[] helmert) {
					// Arc seconds to radians; DHDN's 0.767330 seconds becomes about 3.7201e-6 rad.
					double SEC2RAD = 4.84813681109536e-6;    // Umrechnung Sekunde in Rad
					int idx;
					for (idx = 3; idx < 6; idx++) {  // Rotationen von Bogensekunden nach Rad
						helmert[idx] *= SEC2RAD;
					}
					// A zero scale stays 0 and is later read as factor 1; DHDN's 5.2331 ppm
					// becomes 1.0000052331.
					if (helmert[6] != 0.0) {
						helmert[6] = 1.0 + helmert[6] / 1e6;  // Maßstab aus ppm
					}
					// Keeps the caller's array itself, now converted; the array needs at least
					// seven entries.
					Helmert = helmert;
				} // SetHelmert.

			/**
			 * SetHelmert für Benutzereingabe in CSV-Darstellung.
			 * @param helmert   CSV-TransfomationsFeld
			 */
			protected void
				SetHelmert(String helmert) {
					try {
						// Missing trailing values stay 0. More than seven values or an unparsable
						// number throws, is caught and printed, and leaves Helmert unchanged. Def,
						// a and es are not set here.
						String[] values = helmert.split(",");
						double[] koeff = new double[7];
						for (int idx = 0; idx < values.length; idx++) {
							koeff[idx] = Double.parseDouble(values[idx]);
						}
						SetHelmert(koeff);
					} catch (java.lang.Throwable ex) {
						ex.printStackTrace();
					}
				} // SetHelmert.

			/**
       * Vergleicht die Feldinhalte von this mit Other.
			 * Achtung: für BEZUGSysteme WGS84 / DHDN nur Datumnamen einsetzen.
			 * SetDatum() verwendet standardisierte Transformationsparameter.
			 * @param Other  - Datumdefinition Dst
			 * @return       - true, wenn *this.Datum mit Other.Datum übereinstimmt
			 */
			public boolean
				CompareTo(DatumDefinition Other) {
					// Two named datums of different kinds, or an UNDEFINED pair, compare as
					// different.
					if (Def == DatumDef.WGS84 && Other.Def == DatumDef.WGS84) {
						return true;
					}
					if (Def == DatumDef.DHDN && Other.Def == DatumDef.DHDN) {
						return true;
					}
					// A self-defined datum on either side is compared field by field, so it can
					// equal a named datum whose converted values match exactly.
					if (Def == DatumDef.SELFDEFINED) {
						return DeepCompare(Other);
					}
					if (Other.Def == DatumDef.SELFDEFINED) {
						return Other.DeepCompare(this);
					}
					return false;
				} // CompareTo.

			protected boolean
				DeepCompare(DatumDefinition Other) {
					final int Lim = 7;                   // Anzahl Helmert-Parameter
					// Exact double comparison of a, es and the seven converted Helmert values; Def
					// and rf are not compared, and both Helmert arrays must hold at least seven
					// entries.
					if (this.a != Other.a ) {
						return false;
					}
					if (this.es != Other.es) {
						return false;
					}
					for(int idx = 0; idx < Lim; idx++) {
						if (this.Helmert[idx] != Other.Helmert[idx]) {
							return false;
						}
					}
					return true;
				} // DeepCompare.
		} // Typdef DatumDefinition.

	enum
		ProjType {
			PRJ_UNDEFINED,
			PRJ_LOLA,                       // Umrechnung Rad <-> Grad Länge/Breite
			PRJ_TMERC                       // Transversale Mercator-Projektion
		}

	static abstract class
		Projection
			implements
				Cloneable{
			public final double DEG2RAD = Math.PI / 180.0;
			public final double RAD2DEG = 180.0 / Math.PI;
			public final double HalfPI  = Math.PI / 2.0;
			public final double DoubPI  = Math.PI * 2.0;

			public ProjType Type = ProjType.PRJ_UNDEFINED;

			protected DatumDefinition Datum = null;
			/**
			 * Transverse Mercator parameters: X0/Y0 are the false easting and northing in metres,
			 * Lo0/La0 the origin in radians, md0 the meridian distance of La0, and k0 the scale on
			 * the central meridian.
			 */
			protected int    Zone = 0;                  // Projektionsparameter für die Berechnungen
			protected double X0   = 0.0, Y0 = 0.0;
			protected double Lo0  = 0.0, La0 = 0.0;
			protected double md0  = 0.0;                // meridional distance
			protected double k0   = 1.0;                // Maßstabsfaktor ohne Unit 

			/**
			 * Series coefficients for MerDistElFwd; they must be set by enPreset before any
			 * meridian distance is computed.
			 */
			private double   en[] = { 0.0, 0.0, 0.0, 0.0, 0.0 };    // Koeffizienten für MerDist-El

			public abstract void  SetZone(int ProjZone, int ZoneWidth);

			public abstract void
				Project(double[] PtX, double[] PtY) throws Exception;

			public abstract void
				ReProject(double[] PtX, double[] PtY) throws Exception;

			public Object
				clone() {
					Object Cloned = null;
					try {
						Cloned = super.clone();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					return Cloned;
				}

			/**
			 * Berechnet Werte für Projektion der Ellipsoid-Meridian-Distances in eine Kugeldarstellung.
			 * @param es entnormierte Quadratische Exzentrizität
			 */
			protected void
				enPreset(double es) {
					double t, es2, es3;
					// Truncated series in powers of es; with es = 0, en[0] is 1 and the rest are
					// 0, so the meridian distance reduces to phi itself.
					es2   = es  * es;
					es3   = es2 * es;
					t     = es  * (0.046875 + es * (0.01953125 + es * 0.01068115234375));
					en[0] = 1.0 - es * (0.25  + t);
					en[1] = es  * (0.75  - t);
					en[2] = es2 * (0.46875  - es * (0.0130208333333333333333 + es * 0.00712076822916666666));
					en[3] = es3 * (0.3645833333333333  - es * 0.00569661458333333333);
					en[4] = es3 * es * 0.3076171875;
				}

			/**
       * Berechnet die Ellipsoid-Meridian-Distance aus Parametern mittels Näherungsreihen
			 * @param phi   - Breite
			 * @param sphi  - sin(phi)
			 * @param cphi  - cos(phi)
			 * @return        arc distance on Ellips
			 */
			protected double
				MerDistElFwd(double phi, double sphi, double cphi) {
					// The parameters are reused as sin·cos and sin²; the result is in units of the
					// semi-major axis (Project multiplies by a) and is 0 at phi = 0.
					cphi *= sphi;
					sphi *= sphi;
					return (en[0] * phi - cphi * (en[1] + sphi * (en[2] + sphi * (en[3] + sphi * en[4]))));
				}

			/**
       * Bestimmt die Breite iterativ aus der Meridian-Distanz.
			 * @param arg   - Meridian-Distanz
			 * @return      - Breite
			 */
			protected double
				MerDistElInv(double arg) {
					int i;
					double phi, k, s, t;
					// Newton iteration: the derivative of the meridian distance is
					// (1-es)/(1-es·sin²φ)^1.5, so each step divides the residual by it; the start
					// is phi = arg.
					k = 1.0 / (1.0 - Datum.es);
					phi = arg;
					for (i = 10; i > 0; --i) {
						s   = Math.sin(phi);
						t   = 1.0 - Datum.es * s * s;
						// Stops once a correction is below 1e-12 rad, after at most 10 steps.
						t = (MerDistElFwd(phi, s, Math.cos(phi)) - arg) * (t * Math.sqrt(t)) * k;
						phi -= t;
						if (Math.abs(t) < 1e-12) return phi;
					}
					// If it fails to converge, the last estimate is still returned, so callers get
					// no exception.
					System.err.println("MerDistElInv iteration error on " + arg);
					return phi;
				} // MerDistElInv
		} // Abstract Class Projection.

	static class
		ProjLoLa
			extends Projection
				implements Cloneable {
			/**
			 * Conversion here is a pure unit scale, so the datum argument is not kept and Datum
			 * stays null.
			 */
			public ProjLoLa(DatumDefinition DatumDef) {
				Type = ProjType.PRJ_LOLA;
			}

			public void
				SetZone(int ProjZone, int zWidth) {
				}

			public void
				Project(double[] PtX, double[] PtY) {
					int idx, len;
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						// Degrees out from radians in; ReProject below is the exact inverse.
						PtX[idx] *= RAD2DEG;
						PtY[idx] *= RAD2DEG;
					}
				} // Project.

			public void
				ReProject(double[] PtX, double[] PtY) {
					int idx, len;
					len = PtX.length;
					for(idx = 0; idx < len; idx++) {
						PtX[idx] *= DEG2RAD;
						PtY[idx] *= DEG2RAD;
					}
				}
		} // ProjClass ProjLoLa;

	/**
   * TransVers MERCator Projection
	 */
	static class
		ProjTMerc
			extends Projection
				implements Cloneable {

			/**
			 * enPreset must run here, before any subclass calls SetZone, because SetZone evaluates
			 * MerDistElFwd for md0.
			 */
			protected ProjTMerc(DatumDefinition DatumDef) {
				Type = ProjType.PRJ_TMERC;
				Datum = DatumDef;
				enPreset(DatumDef.es);
			}

			/**
       * Initialisiert die Zonenwerte.
			 * @param ProjZone
			 * @param zWidth
			 */
			public void
				SetZone(int ProjZone, int zWidth) {
					// An out-of-range zone only prints a message and keeps the previous values;
					// zWidth 0 throws ArithmeticException in the integer division.
					if (ProjZone < 0 || ProjZone > (360 / zWidth)) {
						System.err.println("Invalid Zone value.");
						return;
					}
					Zone = ProjZone;
					// The zone number prefixes the easting: zone 4 gives 4,500,000 m.
					X0   = Zone * 1000000 + 500000;
					// The central meridian is zWidth·Zone degrees, for example 3·4 = 12° for
					// ProjGKK.
					Lo0  = zWidth * Zone * DEG2RAD;
					// With La0 = 0, md0 is 0.
					md0  = MerDistElFwd(La0, Math.sin(La0), Math.cos(La0));
				} // SetZone.

			public void
				Project(double[] PtX, double[] PtY)
						throws Exception {
				final double EPSLN   = 1.0e-10;
				final double ATOL    = 1.0e-12;
				double Lo, La, a, es, esp;
				double T, al, al2, n, x, y;    //Hilfsvar.
				double Phi_Sin, Phi_Cos;             // sin und cos des Breitenwinkels
				int    idx, len;

				// Input is radians longitude/latitude; output is metres in the same arrays.
				a   = Datum.a;
				es  = Datum.es;
				esp = es / (1.0 - es);

				len = PtX.length;
				for(idx = 0; idx < len; idx++) {
					Lo = PtX[idx];             // Winkel Länge
					La  = PtY[idx];            // Winkel Breite
					// Latitudes more than 1e-12 rad beyond a pole throw; at a pole, the longitude
					// is forced to ±PI/2 before the central meridian is subtracted.
					if ((T = Math.abs(La) - HalfPI) > ATOL) {
						throw new Exception("ProjTMerc.Project: Point[" + idx + "] = " + (La * RAD2DEG) + "; latitude out of range.");
					}
					if (Math.abs(T) <= ATOL) {
						Lo = (Lo < 0 ? -HalfPI : HalfPI);
					}
					// Only points within 90° of the central meridian are accepted.
					Lo -= Lo0;
					/* adjust del longitude */
					if (Lo < -HalfPI || Lo > HalfPI) {
						throw new Exception("ProjTMerc.Project: Point[" + idx + "] = " + (Lo * RAD2DEG) + "; longitude out of range.");
					}
					Phi_Sin = Math.sin(La);
					Phi_Cos = Math.cos(La);
					// T = tan²φ and n = e'²cos²φ feed the series; at the pole the tangent is taken
					// as 0.
					T  = (Math.abs(Phi_Cos) > EPSLN) ? Phi_Sin / Phi_Cos : 0.0;
					T *= T;
					al   = Phi_Cos * Lo;
					al2  = al * al;
					// al2 is taken before this division, so the series terms use the undivided
					// value.
					al  /= Math.sqrt(1.0 - es * Phi_Sin * Phi_Sin);
					n    = esp * Phi_Cos * Phi_Cos;
					x = al  * (1 + al2 * 0.16666666666666666 * (1 - T + n + al2 * 0.05 * (5 + T * (T - 18) + n * (14 - 58 * T) + al2 * 0.02380952380952380952 * (61 + T * (T * (179 - T) - 479)))));
					y = MerDistElFwd(La, Phi_Sin, Phi_Cos) - md0
						+ Phi_Sin * al * Lo * 0.5 * (1 + al2 * 0.08333333333333333333 * (5 - T + n * (9 + 4 * n) + al2 * 0.03333333333333333333 * (61 + T * (T - 58) + n * (270 - 330 * T) + al2 * 0.01785714285714285714 * (1385 + T * (T * (543 - T) - 3111)))));
					// A point on the central meridian at the equator gives x = 0 and y = 0, so for
					// ProjGKK (12°, 0°) maps to (4,500,000, 0).
					PtX[idx] = k0 * a * x + X0;
					PtY[idx] = k0 * a * y + Y0;
				}
			} // Project.

			public void
				ReProject(double[] PtX, double[] PtY)
						throws Exception {
				double a, es, esp;
				double con, d, d2, n, t, ra;
				double x, y;
				double Phi_Sin, Phi_Cos;
				double Lo, La;
				int    idx, len;

				a   = Datum.a;
				es  = Datum.es;
				ra  = 1.0 / a;
				esp = es / (1.0 - es);

				len = PtX.length;
				for(idx = 0; idx < len; idx++) {
					// The inverse starts from the footpoint latitude, the latitude whose meridian
					// distance equals the northing, then applies series corrections.
					x   = (PtX[idx] - X0) * ra;
					Lo  = x;
					y   = (PtY[idx] - Y0) * ra;
					// For (X0, 0), d becomes 0, so the result is exactly (Lo0, 0).
					La   = MerDistElInv(md0 + y / k0);
					if( La < -HalfPI || La > HalfPI) {
						throw new Exception("ProjTMerc.Project: Point[" + idx + "] = " + (La * RAD2DEG) + "; latitude out of range.");
					}
					Phi_Sin = Math.sin(La);
					Phi_Cos = Math.cos(La);
					t  = (Math.abs(Phi_Cos) > 1.E-10) ? Phi_Sin / Phi_Cos : 0.0;
					n  = esp * Phi_Cos * Phi_Cos;
					d  = x / k0;
					con = (1.0 - es * Phi_Sin * Phi_Sin);
					d  *= Math.sqrt(con);
					con *= t;
					t   *= t;
					d2   = d * d;
					// con holds tan φ·(1 - es·sin²φ) and t now holds tan²φ; d2 drives both the
					// latitude and longitude series.
					La = La - con * d2 / (1 - es) * 0.5 * (1 - d2 * 0.08333333333333333333 * (5 + t * (3 - 9 * n) + n * (1 - 4 * n) -
						d2 * 0.03333333333333333333 * (61 + t * (90 - 252 * n + 45 * t) + 46 * n
						- d2 * 0.01785714285714285714 * (1385 + t * (3633 + t * (4095 + 1574 * t))))));
					Lo = (d * (1 - d2 * 0.16666666666666666667 * (1 + 2 * t + n - d2 * 0.05 * (5 + t * (28 + 24 * t + 8 * n) + 6 * n
						- d2 * 0.02380952380952380952 * (61 + t * (662 + t * (1320 + 720 * t)))))) / Phi_Cos);
					Lo += Lo0;
					// Longitudes beyond ±2PI are wrapped into [-PI, PI); smaller excursions are
					// left as they are.
					if (Math.abs(Lo) > 2 * Math.PI) {
						Lo += Math.PI;
						Lo -= 2 * Math.PI * Math.floor(Lo / (2 * Math.PI));
						Lo -= Math.PI;
					}
					PtX[idx] = Lo;
					PtY[idx] = La;
				} // for idx.
			} // ReProject.
		} // Class ProjTMerc.

	/**
   * Gauß-Krüger-Meridianstreifen (Zone 4, Streifenbreite 3°)
	 */
	static class
		ProjGKK
			extends ProjTMerc
				implements Cloneable {
			public ProjGKK(DatumDefinition DatumDef) {
				super(DatumDef);
				// Zone 4 with 3° width: central meridian 12°, easting prefix 4.
				super.SetZone(4, 3);
			}
		} // Class ProjGKK.

	/**
   * Universal Transverse Mercator
	 */
	static class
		ProjUTM
			extends ProjTMerc
				implements Cloneable {
			public ProjUTM(DatumDefinition DatumDef) {
				super(DatumDef);
				// Resolves to the override below, so the UTM central meridian and scale are
				// applied.
				SetZone(32, 6);
			}

			public void
				SetZone(int ProjZone, int zWidth) {
					super.SetZone(ProjZone, zWidth);
					// Replaces the 6·32 = 192° set by the base class with 31.5·6° - 180° = 9°
					// (0.15708 rad). The zone-prefixed X0 of 32,500,000 m stays.
					Lo0 = (Zone - 0.5) * Math.PI / 30 - Math.PI;
					k0  = 0.9996;
				} // SetZone.
		} // Class ProjUTM.
}
