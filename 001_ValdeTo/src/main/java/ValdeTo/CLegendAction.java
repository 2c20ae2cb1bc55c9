/*
 * Opens a legend entry's target on construction: an "alpha:" parameter is fetched through the main
 * frame, written to a file under the base path and shown from there; anything else opens as a URL.
 */
package ValdeTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

class CLegendAction {
	public static class ActionInfo {
		public String Action = "";
		public String Param = "";
	}

	public CLegendAction(CMainFrame MainFrame, Object Info) {
		String Location = ((ActionInfo)Info).Param;

		try {
			if(Location.startsWith("alpha:")) {
				String GeoService, FileName;
				int StrBeg = 6, ParLoc, NamExt;
				// StrBeg skips the six-character prefix, and a missing '?' gives -1 and aborts.
				// "alpha:leg.pdf?x=1" yields file "leg.pdf", params "x=1", service "leg".
				if(StrBeg > (ParLoc = Location.indexOf('?'))) {
					System.err.println("LegendAction Error alpha: char '?' not found.");
					return;
				}
				String UrlParams = Location.substring(ParLoc + 1);
				FileName = Location.substring(StrBeg, ParLoc);
				String FilePath = MainFrame.GetBasePath() + File.separatorChar + FileName;

				// A dot at index 0 or 1 does not count as an extension.
				if((NamExt = FileName.indexOf('.')) > 1)
					GeoService = FileName.substring(0, NamExt);
				else
					GeoService = FileName;

				InputStream InStream = MainFrame.GeoAlphaData(GeoService, UrlParams, null);
				byte[] Bytes = new byte[65536];
				try {
					FileOutputStream OutStream = new FileOutputStream(FilePath);
					try {
						int Bread;
						while((Bread = InStream.read(Bytes)) != -1)
							OutStream.write(Bytes, 0, Bread);
					} finally {
						OutStream.close();
					}
				} finally {
					InStream.close();
				}
				MainFrame.ShowUri(new File(FilePath).toURI());
				return;
			}
			// Without ":/" after the first character, the location is taken as relative to the
			// code base.
			if(Location.indexOf(":/") > 0)		// Hat voll qualifizierten Pfad
				MainFrame.ShowUrl(Location);
			else
				MainFrame.ShowUrl(MainFrame.GetCodeBase() + Location);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
