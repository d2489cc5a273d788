/*
 * Maps one row of the releve_teleinformation table to a JPA entity, with one annotated field per
 * column and a getter and setter for each, so the persistence provider and callers read and write
 * the row as plain properties. The database supplies the key when the row is inserted, and every
 * other column takes whatever the caller set before saving.
 */
package fr.nortezo.teleinformationedf.db.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="releve_teleinformation")
public class ReleveTeleinformation {
	
	/**
	 * With IDENTITY generation the database assigns this value on insert, so a new instance holds
	 * 0 until the provider writes the generated key back after the insert.
	 */
	@Id
	@Column(name="id_releve_teleinformation")
	@GeneratedValue(strategy= GenerationType.IDENTITY)
	private int idReleveTeleinformation;
	@Column(name="releve_original")
    private String releveOriginal;
	/**
	 * The setter stores the caller's Date reference as given, so changing that Date object
	 * afterwards also changes this entity.
	 */
	@Column(name="date_heure")
    private Date dateHeure;
	@Column(name="identifiant_compteur")
    private String identifiantCompteur;	
	@Column(name="periode_tarifaire_en_cours")
	private String periodeTarifaireEnCours;
	/**
	 * This int column and the ones below default to 0 when never set, and that 0 is what gets
	 * written to the row.
	 */
	@Column(name="intensite_souscrite")
    private int intensiteSouscrite;
	@Column(name="compteur_heures_creuses")
    private int compteurHeuresCreuses;
	@Column(name="compteur_heures_pleines")
    private int compteurHeuresPleines;
	@Column(name="puissance_apparente")
    private int puissanceApparente;

	public int getIdReleveTeleinformation() {
		return idReleveTeleinformation;
	}

	public void setIdReleveTeleinformation(int idReleveTeleinformation) {
		this.idReleveTeleinformation = idReleveTeleinformation;
	}

	public String getReleveOriginal() {
		return releveOriginal;
	}

	public void setReleveOriginal(String releveOriginal) {
		this.releveOriginal = releveOriginal;
	}

	public Date getDateHeure() {
		return dateHeure;
	}

	public void setDateHeure(Date dateHeure) {
		this.dateHeure = dateHeure;
	}

	public String getIdentifiantCompteur() {
		return identifiantCompteur;
	}

	public void setIdentifiantCompteur(String identifiantCompteur) {
		this.identifiantCompteur = identifiantCompteur;
	}

	public String getPeriodeTarifaireEnCours() {
		return periodeTarifaireEnCours;
	}

	public void setPeriodeTarifaireEnCours(String periodeTarifaireEnCours) {
		this.periodeTarifaireEnCours = periodeTarifaireEnCours;
	}

	public int getIntensiteSouscrite() {
		return intensiteSouscrite;
	}

	public void setIntensiteSouscrite(int intensiteSouscrite) {
		this.intensiteSouscrite = intensiteSouscrite;
	}

	public int getCompteurHeuresCreuses() {
		return compteurHeuresCreuses;
	}

	public void setCompteurHeuresCreuses(int compteurHeuresCreuses) {
		this.compteurHeuresCreuses = compteurHeuresCreuses;
	}

	public int getCompteurHeuresPleines() {
		return compteurHeuresPleines;
	}

	public void setCompteurHeuresPleines(int compteurHeuresPleines) {
		this.compteurHeuresPleines = compteurHeuresPleines;
	}

	public int getPuissanceApparente() {
		return puissanceApparente;
	}

	public void setPuissanceApparente(int puissanceApparente) {
		this.puissanceApparente = puissanceApparente;
	}
}
