/*
 * Mutable record of a profile's user: account name, contact numbers, a postal address and the
 * natural-person and legal-person data. Nested objects are held by reference, and nothing keeps
 * the fields consistent with one another.
 */
package it.eng.sinapsi.pm.interfaces.beans;

/**
 * Profile user built by XMLProtocolReader.Handler; recapito, datiPersonaFisica and
 * datiPersonaGiuridica are attached when the document ends.
 */
public class PMUser {

	/**
	 * Stored exactly as given; in the profile test the reader has already trimmed the padded
	 * element text to "mrossi" before it reaches here.
	 */
	private String username;
	private String descrizione;
	private String email;
	private String fax;
	private String cellulare;
	private String telefono;
	private Indirizzo recapito;
	/**
	 * Nothing here makes this exclude datiPersonaGiuridica; the full profile test fills both on
	 * one user.
	 */
	private DatiPersonaFisica datiPersonaFisica;
	private DatiPersonaGiuridica datiPersonaGiuridica;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getCellulare() {
		return cellulare;
	}

	public void setCellulare(String cellulare) {
		this.cellulare = cellulare;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public Indirizzo getRecapito() {
		return recapito;
	}

	public void setRecapito(Indirizzo recapito) {
		this.recapito = recapito;
	}

	public DatiPersonaFisica getDatiPersonaFisica() {
		return datiPersonaFisica;
	}

	public void setDatiPersonaFisica(DatiPersonaFisica datiPersonaFisica) {
		this.datiPersonaFisica = datiPersonaFisica;
	}

	public DatiPersonaGiuridica getDatiPersonaGiuridica() {
		return datiPersonaGiuridica;
	}

	public void setDatiPersonaGiuridica(DatiPersonaGiuridica datiPersonaGiuridica) {
		this.datiPersonaGiuridica = datiPersonaGiuridica;
	}

}
