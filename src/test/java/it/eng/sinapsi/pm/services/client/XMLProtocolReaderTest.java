/*
 * Checks that XMLProtocolReader maps a SINAPSI success response field by field onto PMUserProfile
 * and its nested beans. It also checks that a failure response gives a trimmed code and message,
 * and that an unrecognised answer gives neither an error nor a profile. The response text is built
 * from two format templates, so each nesting level carries its own marker letter. A misrouted
 * field then shows up as a wrong letter in one joined string. A concurrent test parses in eight
 * threads, each with its own readers, to show that birth dates do not mix between readers.
 */
package it.eng.sinapsi.pm.services.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.eng.sinapsi.pm.interfaces.beans.DatiPersonaFisica;
import it.eng.sinapsi.pm.interfaces.beans.DatiPersonaGiuridica;
import it.eng.sinapsi.pm.interfaces.beans.Indirizzo;
import it.eng.sinapsi.pm.interfaces.beans.PMUser;
import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class XMLProtocolReaderTest {

	/**
	 * Nine address elements, each holding %1$s after a fixed prefix, so ADDRESS.formatted("R")
	 * gives "Via R", "CR", "1R", "ER", "4R" and so on. address(...) joins the getters in the same
	 * order, so a single equality covers all nine fields.
	 */
	private static final String ADDRESS = "<pm:indirizzo>Via %1$s</pm:indirizzo><pm:codiceIndirizzo>C%1$s</pm:codiceIndirizzo>"
			+ "<pm:civico>1%1$s</pm:civico><pm:esponenteCivico>E%1$s</pm:esponenteCivico><pm:cap>4%1$s</pm:cap>"
			+ "<pm:comune>Comune%1$s</pm:comune><pm:codiceComune>K%1$s</pm:codiceComune>"
			+ "<pm:provincia>P%1$s</pm:provincia><pm:nazione>N%1$s</pm:nazione>";

	/**
	 * %1$s marks every text field, %2$s is the sesso letter and %3$s the day of a March 1970
	 * birth. PERSON.formatted("F", "M", 5) therefore gives 05/03/1970, and the test passes only if
	 * the reader reads that date day first.
	 */
	private static final String PERSON = "<pm:cognome>Cognome%1$s</pm:cognome><pm:nome>Nome%1$s</pm:nome><pm:sesso>%2$s</pm:sesso>"
			+ "<pm:dataDiNascita>0%3$s/03/1970</pm:dataDiNascita><pm:codiceFiscale>CF%1$s</pm:codiceFiscale>"
			+ "<pm:comuneDiNascita>Nato%1$s</pm:comuneDiNascita><pm:codiceComuneDiNascita>KN%1$s</pm:codiceComuneDiNascita>"
			+ "<pm:provinciaDiNascita>PN%1$s</pm:provinciaDiNascita><pm:nazioneDiNascita>NN%1$s</pm:nazioneDiNascita>";

	/**
	 * Fills the five %s in order: postal address R, natural person F (male, day 5), residence S,
	 * legal seat L, and legal representative L (female, day 7).
	 */
	private static final String SUCCESS = """
			<pm:serviceResponse xmlns:pm="urn:sinapsi:pm"><pm:userProfileSuccess>
			 <pm:user>
			  <pm:username> mrossi </pm:username><pm:descrizione>Mario Rossi</pm:descrizione>
			  <pm:email>m@rossi.it</pm:email><pm:fax>051-1</pm:fax><pm:cellulare>333-2</pm:cellulare><pm:telefono>051-3</pm:telefono>
			  <pm:recapitoPostale><pm:presso>Studio</pm:presso>%s</pm:recapitoPostale>
			  <pm:datiPersonaFisica>%s<pm:residenza>%s</pm:residenza></pm:datiPersonaFisica>
			  <pm:datiPersonaGiuridica>
			   <pm:ragioneSociale>Rossi Srl</pm:ragioneSociale><pm:codiceFiscale>CFG</pm:codiceFiscale>
			   <pm:partitaIva>IVA</pm:partitaIva><pm:contatto>Ufficio</pm:contatto><pm:sitoWeb>rossi.it</pm:sitoWeb>
			   <pm:sedeLegale>%s</pm:sedeLegale><pm:rappresentanteLegale>%s</pm:rappresentanteLegale>
			  </pm:datiPersonaGiuridica>
			 </pm:user>
			 <pm:currentRole>CITTADINO</pm:currentRole><pm:accountActivated>true</pm:accountActivated>
			 <pm:permissions><pm:permission code="SERV1">Servizio uno</pm:permission><pm:permission code="SERV2">Servizio due</pm:permission></pm:permissions>
			</pm:userProfileSuccess></pm:serviceResponse>
			""".formatted(ADDRESS.formatted("R"), PERSON.formatted("F", "M", 5), ADDRESS.formatted("S"),
			ADDRESS.formatted("L"), PERSON.formatted("L", "F", 7));

	@Test
	public void successResponseFillsTheWholeProfile() {
		XMLProtocolReader reader = new XMLProtocolReader();
		reader.parseResponse(SUCCESS);

		assertTrue(reader.isResponseSuccessful());
		PMUserProfile profile = reader.getUserProfile();
		PMUser user = profile.getUser();
		// The element holds " mrossi " with spaces, so this expectation requires the reader to
		// trim text.
		assertEquals("mrossi|Mario Rossi|m@rossi.it|051-1|333-2|051-3", String.join("|", user.getUsername(),
				user.getDescrizione(), user.getEmail(), user.getFax(), user.getCellulare(), user.getTelefono()));
		assertEquals("Studio", user.getRecapito().getPresso());
		assertEquals("Via R|CR|1R|ER|4R|ComuneR|KR|PR|NR", address(user.getRecapito()));

		DatiPersonaFisica persona = user.getDatiPersonaFisica();
		assertEquals("CognomeF|NomeF|M|05/03/1970|CFF|NatoF|KNF|PNF|NNF", person(persona));
		// The residence uses the same element names as the user's postal address; the letter S
		// shows it landed on the person and did not overwrite recapito.
		assertEquals("Via S|CS|1S|ES|4S|ComuneS|KS|PS|NS", address(persona.getResidenza()));

		DatiPersonaGiuridica ente = user.getDatiPersonaGiuridica();
		assertEquals("Rossi Srl|CFG|IVA|Ufficio|rossi.it", String.join("|", ente.getRagioneSociale(),
				ente.getCodiceFiscale(), ente.getPartitaIva(), ente.getContatto(), ente.getSitoWeb()));
		// The legal seat and the representative reuse the address and person element names; the
		// letter L shows they reach the legal entity and not the natural person.
		assertEquals("Via L|CL|1L|EL|4L|ComuneL|KL|PL|NL", address(ente.getSedeLegale()));
		assertEquals("CognomeL|NomeL|F|07/03/1970|CFL|NatoL|KNL|PNL|NNL", person(ente.getRappresentanteLegale()));

		assertEquals("CITTADINO", profile.getCurrentRole());
		assertTrue(profile.isAccountActivated());
		// Two permission elements give an array of two, in document order.
		assertEquals(2, profile.getPermissions().length);
		assertEquals("SERV1", profile.getPermissions()[0].getFunctionCode());
		assertEquals("Servizio uno", profile.getPermissions()[0].getFunctionDescription());
		assertEquals("SERV2", profile.getPermissions()[1].getFunctionCode());
		assertEquals("Servizio due", profile.getPermissions()[1].getFunctionDescription());
	}

	@Test
	public void failureResponseGivesTrimmedCodeAndMessage() {
		XMLProtocolReader reader = new XMLProtocolReader();
		// Both the code attribute and the text carry surrounding spaces, and the expected values
		// require both to be trimmed.
		reader.parseResponse("<pm:serviceResponse><pm:userProfileFailure code=\" E42 \"> Utente sconosciuto "
				+ "</pm:userProfileFailure></pm:serviceResponse>");
		assertFalse(reader.isResponseSuccessful());
		assertEquals("E42", reader.getErrorCode());
		assertEquals("Utente sconosciuto", reader.getErrorMessage());

		XMLProtocolReader neither = new XMLProtocolReader();
		// A response with neither a success nor a failure element leaves the reader unsuccessful,
		// with no error code and no profile.
		neither.parseResponse("<pm:serviceResponse><pm:other/></pm:serviceResponse>");
		assertFalse(neither.isResponseSuccessful());
		assertNull(neither.getErrorCode());
		assertNull(neither.getUserProfile());
	}

	@Test
	public void readersInSeveralThreadsEachGetTheirOwnBirthDate() throws Exception {
		// Each of eight tasks owns one date, from 11/01/1971 (t=1) to 18/08/1978 (t=8), and parses
		// it 300 times with a fresh reader each time.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<String> dates = new ArrayList<>();
		List<Future<String>> results = new ArrayList<>();
		for (int t = 1; t <= 8; t++) {
			String date = "1" + t + "/0" + t + "/19" + (70 + t);
			dates.add(date);
			String xml = "<pm:serviceResponse><pm:userProfileSuccess><pm:user><pm:datiPersonaFisica><pm:dataDiNascita>"
					+ date + "</pm:dataDiNascita></pm:datiPersonaFisica></pm:user></pm:userProfileSuccess></pm:serviceResponse>";
			results.add(pool.submit(() -> {
				for (int i = 0; i < 300; i++) {
					XMLProtocolReader reader = new XMLProtocolReader();
					reader.parseResponse(xml);
					String got = new SimpleDateFormat("dd/MM/yyyy")
							.format(reader.getUserProfile().getUser().getDatiPersonaFisica().getDataDiNascita());
					// A mismatch is returned as text rather than thrown, so the failing assertion
					// shows which date came back instead.
					if (!got.equals(date))
						return got + " instead of " + date;
				}
				return date;
			}));
		}
		pool.shutdown();
		// get() waits for each task; comparing in submission order ties each result to the date
		// that task was given.
		for (int t = 0; t < 8; t++)
			assertEquals(dates.get(t), results.get(t).get());
	}

	private static String address(Indirizzo a) {
		return String.join("|", a.getIndirizzo(), a.getCodiceIndirizzo(), a.getCivico(), a.getEsponenteCivico(),
				a.getCap(), a.getComune(), a.getCodiceComune(), a.getProvincia(), a.getNazione());
	}

	private static String person(DatiPersonaFisica p) {
		return String.join("|", p.getCognome(), p.getNome(), String.valueOf(p.getSesso()),
				new SimpleDateFormat("dd/MM/yyyy").format(p.getDataDiNascita()), p.getCodiceFiscale(),
				p.getComuneDiNascita(), p.getCodiceComuneDiNascita(), p.getProvinciaDiNascita(), p.getNazioneDiNascita());
	}
}
