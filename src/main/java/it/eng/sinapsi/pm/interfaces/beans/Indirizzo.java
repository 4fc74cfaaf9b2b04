/*
 * Mutable address record with no validation, whose setters and getters only store and return
 * Strings. Every part, numbers included, is text, and any part not set stays null.
 */
package it.eng.sinapsi.pm.interfaces.beans;

/**
 * An address: postal address, residence or legal seat.
 */
public class Indirizzo {

	private String presso;
	private String indirizzo;
	/**
	 * Held apart from the indirizzo text, and nothing here checks the two against each other.
	 */
	private String codiceIndirizzo;
	private String civico;
	private String esponenteCivico;
	/**
	 * A String rather than a number, so a value that begins with 0 keeps its leading zero.
	 */
	private String cap;
	private String comune;
	private String codiceComune;
	private String provincia;
	private String nazione;

	public String getPresso() {
		return presso;
	}

	public void setPresso(String presso) {
		this.presso = presso;
	}

	public String getIndirizzo() {
		return indirizzo;
	}

	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public String getCodiceIndirizzo() {
		return codiceIndirizzo;
	}

	public void setCodiceIndirizzo(String codiceIndirizzo) {
		this.codiceIndirizzo = codiceIndirizzo;
	}

	public String getCivico() {
		return civico;
	}

	public void setCivico(String civico) {
		this.civico = civico;
	}

	public String getEsponenteCivico() {
		return esponenteCivico;
	}

	public void setEsponenteCivico(String esponenteCivico) {
		this.esponenteCivico = esponenteCivico;
	}

	public String getCap() {
		return cap;
	}

	public void setCap(String cap) {
		this.cap = cap;
	}

	public String getComune() {
		return comune;
	}

	public void setComune(String comune) {
		this.comune = comune;
	}

	public String getCodiceComune() {
		return codiceComune;
	}

	public void setCodiceComune(String codiceComune) {
		this.codiceComune = codiceComune;
	}

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getNazione() {
		return nazione;
	}

	public void setNazione(String nazione) {
		this.nazione = nazione;
	}

}
