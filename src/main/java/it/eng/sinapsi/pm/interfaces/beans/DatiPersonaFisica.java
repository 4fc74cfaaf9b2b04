/*
 * Mutable record of one person's identity, birth data and residence, filled through its setters
 * from parsed profile XML and read back through its getters. No setter checks its value, so a
 * field that is never set stays null, or the char '\0' for sesso.
 */
package it.eng.sinapsi.pm.interfaces.beans;

import java.util.Date;

/**
 * Natural-person data, also used for the legal representative of a legal entity. The
 * residence is attached only when the document ends.
 */
public class DatiPersonaFisica {

	private String cognome;
	private String nome;
	/**
	 * A char, not a String, so an unset value reads back as '\0' rather than null; the profile
	 * tests store 'M' or 'F' here.
	 */
	private char sesso;
	/**
	 * Stored and returned by reference with no copy, so a caller that changes the Date it passed
	 * in or got back also changes this bean.
	 */
	private Date dataDiNascita;
	private String codiceFiscale;
	private String comuneDiNascita;
	private String codiceComuneDiNascita;
	private String provinciaDiNascita;
	private String nazioneDiNascita;
	private Indirizzo residenza;

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public char getSesso() {
		return sesso;
	}

	public void setSesso(char sesso) {
		this.sesso = sesso;
	}

	public Date getDataDiNascita() {
		return dataDiNascita;
	}

	public void setDataDiNascita(Date dataDiNascita) {
		this.dataDiNascita = dataDiNascita;
	}

	public String getCodiceFiscale() {
		return codiceFiscale;
	}

	public void setCodiceFiscale(String codiceFiscale) {
		this.codiceFiscale = codiceFiscale;
	}

	public String getComuneDiNascita() {
		return comuneDiNascita;
	}

	public void setComuneDiNascita(String comuneDiNascita) {
		this.comuneDiNascita = comuneDiNascita;
	}

	public String getCodiceComuneDiNascita() {
		return codiceComuneDiNascita;
	}

	public void setCodiceComuneDiNascita(String codiceComuneDiNascita) {
		this.codiceComuneDiNascita = codiceComuneDiNascita;
	}

	public String getProvinciaDiNascita() {
		return provinciaDiNascita;
	}

	public void setProvinciaDiNascita(String provinciaDiNascita) {
		this.provinciaDiNascita = provinciaDiNascita;
	}

	public String getNazioneDiNascita() {
		return nazioneDiNascita;
	}

	public void setNazioneDiNascita(String nazioneDiNascita) {
		this.nazioneDiNascita = nazioneDiNascita;
	}

	public Indirizzo getResidenza() {
		return residenza;
	}

	public void setResidenza(Indirizzo residenza) {
		this.residenza = residenza;
	}

}
