/*
 * Holds a legal entity's data in plain getter/setter pairs with no checks: five strings, an
 * Indirizzo for sedeLegale and a DatiPersonaFisica for rappresentanteLegale. XMLProtocolReader's
 * handler fills the string fields while parsing and attaches the two nested objects only in its
 * endDocument step.
 */
package it.eng.sinapsi.pm.interfaces.beans;

public class DatiPersonaGiuridica {

	private String ragioneSociale;
	private String codiceFiscale;
	private String contatto;
	private String partitaIva;
	private String sitoWeb;
	/**
	 * Stays null unless the parsed reply contained a pm:sedeLegale element.
	 */
	private Indirizzo sedeLegale;
	/**
	 * Filled from a pm:rappresentanteLegale element, or null when the reply has none.
	 */
	private DatiPersonaFisica rappresentanteLegale;

	public String getCodiceFiscale() {
		return codiceFiscale;
	}

	public void setCodiceFiscale(String codiceFiscale) {
		this.codiceFiscale = codiceFiscale;
	}

	public String getContatto() {
		return contatto;
	}

	public void setContatto(String contatto) {
		this.contatto = contatto;
	}

	public String getPartitaIva() {
		return partitaIva;
	}

	public void setPartitaIva(String partitaIva) {
		this.partitaIva = partitaIva;
	}

	public String getRagioneSociale() {
		return ragioneSociale;
	}

	public void setRagioneSociale(String ragioneSociale) {
		this.ragioneSociale = ragioneSociale;
	}

	public DatiPersonaFisica getRappresentanteLegale() {
		return rappresentanteLegale;
	}

	public void setRappresentanteLegale(
			DatiPersonaFisica rappresentanteLegale) {
		this.rappresentanteLegale = rappresentanteLegale;
	}

	public Indirizzo getSedeLegale() {
		return sedeLegale;
	}

	public void setSedeLegale(Indirizzo sedeLegale) {
		this.sedeLegale = sedeLegale;
	}

	public String getSitoWeb() {
		return sitoWeb;
	}

	public void setSitoWeb(String sitoWeb) {
		this.sitoWeb = sitoWeb;
	}

}
