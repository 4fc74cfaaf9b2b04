/*
 * Parses an XML reply into either a user profile or an error code and message, using SAX with a
 * handler that builds beans as elements open and close. parseResponse keeps the raw text and runs
 * the parse. The Handler writes its results straight into the reader's fields in endDocument, and
 * the getters then expose them. Which address or person bean receives a field depends on the last
 * container element opened, which is tracked in two int markers.
 */
package it.eng.sinapsi.pm.services.client;

import it.eng.sinapsi.pm.interfaces.beans.DatiPersonaFisica;
import it.eng.sinapsi.pm.interfaces.beans.DatiPersonaGiuridica;
import it.eng.sinapsi.pm.interfaces.beans.Indirizzo;
import it.eng.sinapsi.pm.interfaces.beans.PMPermission;
import it.eng.sinapsi.pm.interfaces.beans.PMUser;
import it.eng.sinapsi.pm.interfaces.beans.PMUserProfile;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLProtocolReader {
	/**
	 * Read by the Handler through its reader reference to parse pm:dataDiNascita values; for
	 * example "05/03/1980" becomes 5 March 1980.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yyyy");
	private static Log log = LogFactory.getLog(XMLProtocolReader.class);

	// variabili in cui viene accumulate la risposta del server
	private String errorCode;
	private String errorMessage;
	/**
	 * Assigned only when a success document completes, so it stays null otherwise.
	 */
	private PMUserProfile userProfile;
	private boolean responseSuccessful;
	private String xml;

	/**
	 * Starts unsuccessful with no error, which is what callers see if the parse fails before
	 * endDocument runs.
	 */
	public XMLProtocolReader() {
		errorCode = null;
		errorMessage = null;
		responseSuccessful = false;
		xml = null;
	}

	/**
	 * Stores the raw text even when it is null; a null input skips parsing and leaves the result
	 * fields untouched. Parse errors are printed and not rethrown, and this includes the
	 * SAXException from endDocument for an unrecognized reply, so callers must check
	 * isResponseSuccessful and the error getters. Fields are not cleared first, so values from an
	 * earlier call survive unless this document overwrites them.
	 */
	public void parseResponse(String xml) {
		this.xml = xml;
		if (xml != null) {
			XMLReader xr;
			try {
				xr = SAXParserFactory.newInstance().newSAXParser()
						.getXMLReader();
				// With namespace processing off, the handler receives the raw qualified name, such
				// as pm:user, as eName, which is why every element constant includes the pm:
				// prefix.
				xr.setFeature("http://xml.org/sax/features/namespaces", false);
				// Both entity features are turned off so the parser does not load content from
				// external entities referenced in the reply.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(newHandler());
				xr.parse(new InputSource(new StringReader(xml)));
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isResponseSuccessful() {
		return responseSuccessful;
	}

	public PMUserProfile getUserProfile() {
		return userProfile;
	}

	public String getXml() {
		return xml;
	}

	/**
	 * Protected factory, so a subclass can supply another handler; the default one reports back
	 * into this reader.
	 */
	protected DefaultHandler newHandler() {
		return new Handler(this);
	}

	/**
	 * startElement creates beans and sets the markers, characters collects text, and endElement
	 * stores the trimmed text into the bean the markers select. endDocument then links the beans
	 * together and publishes the result to the reader.
	 */
	public static class Handler extends DefaultHandler {

		// costanti
		private static final String PROFILE_SUCCESS = "pm:userProfileSuccess";
		private static final String PROFILE_FAILURE = "pm:userProfileFailure";

		private static final String PM_USER = "pm:user";
		private static final String PM_RECAPITO_POSTALE = "pm:recapitoPostale";
		private static final String PM_DATI_PERSONA_FISICA = "pm:datiPersonaFisica";
		private static final String PM_RESIDENZA = "pm:residenza";
		private static final String PM_DATI_PERSONA_GIURIDICA = "pm:datiPersonaGiuridica";
		private static final String PM_SEDE_LEGALE = "pm:sedeLegale";
		private static final String PM_RAPPRESENTANTE_LEGALE = "pm:rappresentanteLegale";
		private static final String PM_PERMISSIONS = "pm:permissions";
		private static final String PM_PERMISSION = "pm:permission";

		/**
		 * Values for tipoIndirizzo; its initial 0 matches none of them, so address fields seen
		 * before any address container are dropped.
		 */
		private static final int RECAPITO_POSTALE = 1;
		private static final int RESIDENZA = 2;
		private static final int SEDE_LEGALE = 3;

		/**
		 * Values for tipoPersona, together with RAPPRESENTANTE_LEGALE; they only need to differ
		 * from each other and from the initial 0.
		 */
		private static final int PERSONA_FISICA = 4;
		private static final int PERSONA_GIURIDICA = 5;

		private static final int RAPPRESENTANTE_LEGALE = 6;

		// variabili
		private int tipoIndirizzo = 0;
		private int tipoPersona = 0;

		/**
		 * Replaced at every start tag, so at an end tag it holds only the text seen since the most
		 * recent opening tag.
		 */
		private StringBuffer currentText = new StringBuffer();
		/**
		 * profileSuccess is tested first in both endElement and endDocument, so if both success
		 * and failure elements appear, the success branch wins.
		 */
		private boolean profileSuccess = false;
		private boolean profileFailure = false;
		private String errorCode = null, errorMessage = null;

		private PMUserProfile userProfile = null;
		private PMUser user = null;
		private Indirizzo recapitoPostale = null;
		private DatiPersonaFisica datiPersonaFisica = null;
		private Indirizzo residenza = null;
		private DatiPersonaGiuridica datiPersonaGiuridica = null;
		private Indirizzo sedeLegale = null;
		private DatiPersonaFisica rappresentanteLegale = null;
		/**
		 * Created at pm:permissions; each completed pm:permission is appended in document order.
		 */
		private List permissions = null;
		private PMPermission permission = null;

		// reader che riceve il risultato del parsing
		final XMLProtocolReader reader;

		public Handler(XMLProtocolReader reader) {
			this.reader = reader;
		}

		public void startDocument() throws SAXException {
		}

		public void startElement(String namespaceURI, String localName,
				String eName, Attributes attributes) {
			currentText = new StringBuffer();
			if (eName.equals(PROFILE_SUCCESS)) {
				profileSuccess = true;
				userProfile = new PMUserProfile();
			} else if (eName.equals(PM_USER)) {
				user = new PMUser();
			} else if (eName.equals(PM_RECAPITO_POSTALE)) {
				recapitoPostale = new Indirizzo();
				tipoIndirizzo = RECAPITO_POSTALE;
			} else if (eName.equals(PM_DATI_PERSONA_FISICA)) {
				datiPersonaFisica = new DatiPersonaFisica();
				tipoPersona = PERSONA_FISICA;
			} else if (eName.equals(PM_RESIDENZA)) {
				residenza = new Indirizzo();
				tipoIndirizzo = RESIDENZA;
			} else if (eName.equals(PM_DATI_PERSONA_GIURIDICA)) {
				datiPersonaGiuridica = new DatiPersonaGiuridica();
				tipoPersona = PERSONA_GIURIDICA;
			} else if (eName.equals(PM_SEDE_LEGALE)) {
				sedeLegale = new Indirizzo();
				tipoIndirizzo = SEDE_LEGALE;
			} else if (eName.equals(PM_RAPPRESENTANTE_LEGALE)) {
				rappresentanteLegale = new DatiPersonaFisica();
				// Switching tipoPersona here means a pm:codiceFiscale that follows goes to the
				// representative, not to the legal entity.
				tipoPersona = RAPPRESENTANTE_LEGALE;
			} else if (eName.equals(PM_PERMISSIONS)) {
				permissions = new ArrayList();
			} else if (eName.equals(PM_PERMISSION)) {
				permission = new PMPermission();
				// The code comes from the attribute at the start tag; the element's text becomes
				// the description when it closes.
				permission.setFunctionCode(attributes.getValue("code"));
			} else if (eName.equals(PROFILE_FAILURE)) {
				profileFailure = true;
				// Trimmed only when the attribute is present; a missing attribute leaves the code
				// null.
				errorCode = attributes.getValue("code");
				if (errorCode != null)
					errorCode = errorCode.trim();
			}
		}

		public void characters(char[] ch, int start, int length) {
			// SAX may split one text node over several calls, so chunks are appended rather than
			// assigned.
			currentText.append(ch, start, length);
		}

		public void endElement(String namespaceURI, String localName,
				String eName) throws SAXException {
			// Outside a success reply, every closing tag is ignored except in the failure branch
			// below.
			if (profileSuccess) {
				if (eName.equals("pm:username")) {
					user.setUsername(currentText.toString().trim());
				} else if (eName.equals("pm:descrizione")) {
					user.setDescrizione(currentText.toString().trim());
				} else if (eName.equals("pm:email")) {
					user.setEmail(currentText.toString().trim());
				} else if (eName.equals("pm:fax")) {
					user.setFax(currentText.toString().trim());
				} else if (eName.equals("pm:cellulare")) {
					user.setCellulare(currentText.toString().trim());
				} else if (eName.equals("pm:telefono")) {
					user.setTelefono(currentText.toString().trim());
				} else if (eName.equals("pm:presso")) {
					// pm:presso always targets recapitoPostale, whatever tipoIndirizzo says.
					recapitoPostale.setPresso(currentText.toString().trim());
				} else if (eName.equals("pm:indirizzo")) {
					// For example, inside pm:residenza the marker is RESIDENZA, so pm:indirizzo
					// text goes to the residenza bean; before any address container it is
					// discarded.
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setIndirizzo(currentText.toString()
								.trim());
						break;
					case RESIDENZA:
						residenza.setIndirizzo(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setIndirizzo(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:codiceIndirizzo")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setCodiceIndirizzo(currentText
								.toString().trim());
						break;
					case RESIDENZA:
						residenza
								.setCodiceIndirizzo(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale
								.setCodiceIndirizzo(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:civico")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setCivico(currentText.toString().trim());
						break;
					case RESIDENZA:
						residenza.setCivico(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setCivico(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:esponenteCivico")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setEsponenteCivico(currentText
								.toString().trim());
						break;
					case RESIDENZA:
						residenza
								.setEsponenteCivico(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale
								.setEsponenteCivico(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:cap")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setCap(currentText.toString().trim());
						break;
					case RESIDENZA:
						residenza.setCap(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setCap(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:comune")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setComune(currentText.toString().trim());
						break;
					case RESIDENZA:
						residenza.setComune(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setComune(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:codiceComune")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setCodiceComune(currentText
								.toString().trim());
						break;
					case RESIDENZA:
						residenza
								.setCodiceComune(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale
								.setCodiceComune(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:provincia")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setProvincia(currentText.toString()
								.trim());
						break;
					case RESIDENZA:
						residenza.setProvincia(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setProvincia(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:nazione")) {
					switch (tipoIndirizzo) {
					case RECAPITO_POSTALE:
						recapitoPostale.setNazione(currentText.toString()
								.trim());
						break;
					case RESIDENZA:
						residenza.setNazione(currentText.toString().trim());
						break;
					case SEDE_LEGALE:
						sedeLegale.setNazione(currentText.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:cognome")) {
					// Only the natural-person and representative cases apply; with tipoPersona at
					// PERSONA_GIURIDICA, a pm:cognome is dropped.
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setCognome(currentText.toString()
								.trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setCognome(currentText.toString()
								.trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:nome")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setNome(currentText.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setNome(currentText.toString()
								.trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:sesso")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						// Takes the first character of the untrimmed text, so, unlike the other
						// fields, a leading space would become the value.
						datiPersonaFisica.setSesso(currentText.toString()
								.charAt(0));
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setSesso(currentText.toString()
								.charAt(0));
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:dataDiNascita")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						try {
							// A value that does not match dd/MM/yyyy is logged and leaves the
							// birth date unset. SimpleDateFormat is lenient by default, so
							// 31/02/1980 is accepted as 2 March 1980.
							datiPersonaFisica.setDataDiNascita(reader.dateFormat
									.parse(currentText.toString().trim()));
						} catch (ParseException e) {
							log
									.error("Errore nel formato della data di nascita della persona fisica");
							e.printStackTrace();
						}
						break;
					case RAPPRESENTANTE_LEGALE:
						try {
							rappresentanteLegale
									.setDataDiNascita(reader.dateFormat
											.parse(currentText.toString()
													.trim()));
						} catch (ParseException e) {
							log
									.error("Errore nel formato della data di nascita del rappresentante legale");
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:codiceFiscale")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setCodiceFiscale(currentText
								.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setCodiceFiscale(currentText
								.toString().trim());
						break;
					// Only codiceFiscale reaches the legal entity through tipoPersona; its other
					// fields below go straight to datiPersonaGiuridica.
					case PERSONA_GIURIDICA:
						datiPersonaGiuridica.setCodiceFiscale(currentText
								.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:comuneDiNascita")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setComuneDiNascita(currentText
								.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setComuneDiNascita(currentText
								.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:codiceComuneDiNascita")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setCodiceComuneDiNascita(currentText
								.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale
								.setCodiceComuneDiNascita(currentText
										.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:provinciaDiNascita")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setProvinciaDiNascita(currentText
								.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setProvinciaDiNascita(currentText
								.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:nazioneDiNascita")) {
					switch (tipoPersona) {
					case PERSONA_FISICA:
						datiPersonaFisica.setNazioneDiNascita(currentText
								.toString().trim());
						break;
					case RAPPRESENTANTE_LEGALE:
						rappresentanteLegale.setNazioneDiNascita(currentText
								.toString().trim());
						break;
					default:
						break;
					}
				} else if (eName.equals("pm:ragioneSociale")) {
					datiPersonaGiuridica.setRagioneSociale(currentText
							.toString().trim());
				} else if (eName.equals("pm:partitaIva")) {
					datiPersonaGiuridica.setPartitaIva(currentText.toString()
							.trim());
				} else if (eName.equals("pm:contatto")) {
					datiPersonaGiuridica.setContatto(currentText.toString()
							.trim());
				} else if (eName.equals("pm:sitoWeb")) {
					datiPersonaGiuridica.setSitoWeb(currentText.toString()
							.trim());
				} else if (eName.equals("pm:currentRole")) {
					userProfile.setCurrentRole(currentText.toString().trim());
				} else if (eName.equals("pm:permission")) {
					permission.setFunctionDescription(currentText.toString()
							.trim());
					permissions.add(permission);
				} else if (eName.equals("pm:accountActivated")) {
					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// text, including empty, leaves the account not activated.
					userProfile.setAccountActivated(Boolean.valueOf(
							currentText.toString().trim()).booleanValue());
				}
			} else if (profileFailure) {
				// Each closing tag overwrites errorMessage with the text since the last opening
				// tag, so for a failure element with no children it ends up as that element's own
				// text.
				errorMessage = currentText.toString().trim();
			}
		}

		/**
		 * Runs once after the whole document, when all beans are complete, so the links between
		 * them are made here rather than at their end tags.
		 */
		public void endDocument() throws SAXException {
			if (profileSuccess) {
				if (datiPersonaFisica != null) {
					datiPersonaFisica.setResidenza(residenza);
				}
				if (datiPersonaGiuridica != null) {
					datiPersonaGiuridica.setSedeLegale(sedeLegale);
					datiPersonaGiuridica
							.setRappresentanteLegale(rappresentanteLegale);
				}
				if (user != null) {
					user.setRecapito(recapitoPostale);
					user.setDatiPersonaFisica(datiPersonaFisica);
					user.setDatiPersonaGiuridica(datiPersonaGiuridica);
				}
				// The user is set even when no pm:user element was seen, in which case it is null.
				userProfile.setUser(user);
				// Copies the list into an array in document order. With no permission entries, the
				// profile's permissions stay null rather than becoming an empty array.
				if (permission != null && permissions.size() > 0) {
					PMPermission[] perms = new PMPermission[permissions.size()];
					Iterator iter = permissions.iterator();
					int i = 0;
					while (iter.hasNext()) {
						perms[i++] = (PMPermission) iter.next();
					}
					userProfile.setPermissions(perms);
				}
				// The nested class writes the reader's private fields directly;
				// isResponseSuccessful and getUserProfile read these values.
				reader.responseSuccessful = true;
				reader.userProfile = userProfile;
			} else if (profileFailure) {
				reader.errorCode = errorCode;
				reader.errorMessage = errorMessage;
			} else {
				// Thrown when the document had neither element; parseResponse catches it and only
				// prints it, so the reader keeps its previous state.
				throw new SAXException(
						"Non ci sono indicazioni di successo o fallimenti dal PM");
			}
		}
	}
}
