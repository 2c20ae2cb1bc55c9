/*
 * Sends data between two Cipher instances built the same way, one for each side, for DES and then
 * AES, in both directions.
 */
package Crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

// Rundreise wie beim Webservice: Client verschluesselt, eine zweite Instanz (Server) entschluesselt
public class CCipherTest
{
	@Test
	public void RoundTripBothProviders() throws Exception
	{
		String Ident = "StdConnect\u00ffbenutzer\u00ffGeheim-1";
		String[] MethodIDs = {"1", "2"};
		Cipher.Provider[] Providers = {Cipher.Provider.DES, Cipher.Provider.AES};

		for (int idx = 0; idx < Providers.length; idx++)
		{
			Cipher Client = new Cipher(Providers[idx], new byte[16]);
			Cipher Server = new Cipher(Providers[idx], new byte[16]);
			// The method IDs and providers are paired by index: DES reports "1" and AES reports
			// "2".
			assertEquals(MethodIDs[idx], Client.GetMethodID());

			// The sender marshals and then encrypts to bytes; the receiver undoes these steps in
			// reverse order.
			byte[] Sent = Client.Encrypt(Client.ParMarshal(Ident));
			assertEquals(Ident, Server.PunMarshal(Server.Decrypt(Sent)));

			// The String overload returns text that differs from the input, and the other instance
			// decodes it back, including the non-ASCII letter.
			String Hex = Server.Encrypt("Anmeldung fehlgeschlagen: ä");
			assertNotEquals("Anmeldung fehlgeschlagen: ä", Hex);
			assertEquals("Anmeldung fehlgeschlagen: ä", Client.Decrypt(Hex));
		}
	}
}
