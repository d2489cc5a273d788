package fr.nortezo.teleinformationedf;

import fr.nortezo.teleinformationedf.db.entity.ReleveTeleinformation;
import fr.nortezo.teleinformationedf.db.hibernate.HibernateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPort;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class TeleinformationEDF {
	// Version de l'application
	private String version = "0.1";
	private String dateVersion = "04/11/2017";

	// Logger
	final static Logger logger = Logger.getLogger(TeleinformationEDF.class);

	// Objets hibernate
	private Session session;

	// Identifiant du compteur EDF
	private String identifiantCompteur = null;

	// Adresse de l'url pour envoyer un relevé (template)
	private String serveurEnvoiReleveAdresseTemplate = null;

	public static void main(String[] args) {
		TeleinformationEDF teleinformationEDF = new TeleinformationEDF();
		teleinformationEDF.start();
	}

	public void start() {
		try {
			logger.info("Récupération consommation via Téléinformation EDF v" + version + " (" + dateVersion + ")");

			// Récupération des paramètres de configuration
			File fichierConfig = new File("config.properties");
			Properties config = new Properties();
			FileInputStream fluxConfig = new FileInputStream(fichierConfig);
			config.load(fluxConfig);
			fluxConfig.close();

			String dbServeur = null;
			String dbNom = null;
			String dbIdentifiant = null;
			String dbMotDePasse = null;

			// Missing or blank values stay null.
			if (config.get("db.serveur") != null && !config.get("db.serveur").toString().trim().isEmpty()) {
				dbServeur = config.get("db.serveur").toString().trim();
			}
			if (config.get("db.nom") != null && !config.get("db.nom").toString().trim().isEmpty()) {
				dbNom = config.get("db.nom").toString().trim();
			}
			if (config.get("db.identifiant") != null && !config.get("db.identifiant").toString().trim().isEmpty()) {
				dbIdentifiant = config.get("db.identifiant").toString().trim();
			}
			if (config.get("db.motdepasse") != null && !config.get("db.motdepasse").toString().trim().isEmpty()) {
				dbMotDePasse = config.get("db.motdepasse").toString().trim();
			}

			// Adresse de l'url pour envoyer un relevé (template)
			if (config.get("serveurEnvoiReleve.adresseTemplate") != null
					&& !config.get("serveurEnvoiReleve.adresseTemplate").toString().trim().isEmpty()) {
				serveurEnvoiReleveAdresseTemplate = config.get("serveurEnvoiReleve.adresseTemplate").toString().trim();
			}

			// Identifiant du compteur EDF
			if (config.get("compteur.identifiant") != null
					&& !config.get("compteur.identifiant").toString().trim().isEmpty()) {
				identifiantCompteur = config.get("compteur.identifiant").toString().trim();
			}

			// Initialisation du hibernate
			HibernateUtil hibernateUtil = new HibernateUtil();
			// A single session is opened here and used by both timer tasks, each holding its lock
			// while using it.
			session = hibernateUtil.buildSessionFactory(dbServeur, dbNom, dbIdentifiant, dbMotDePasse).openSession();

			// Configuration du port série
			final SerialPort serial = new SerialPort("/dev/ttyAMA0");
			serial.openPort();
			// Teleinformation serial format: 1200 baud, 7 data bits, even parity, one stop bit.
			serial.setParams(SerialPort.BAUDRATE_1200, SerialPort.DATABITS_7, SerialPort.STOPBITS_1,
					SerialPort.PARITY_EVEN);

			// Déterminer la prochaine minute pour effectuer ensuite un relevé
			// toutes le minutes
			Date date = new Date();
			Calendar calendar = Calendar.getInstance();
			// Next whole minute. Started at 10:15:42, adding 60 s gives 10:16:42, and zeroing the
			// seconds gives 10:16:00.
			calendar.setTimeInMillis(date.getTime() + (1000 * 60));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			date = calendar.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
			logger.info("Premier relevé à " + formatter.format(date));

			Timer timerReleve = new Timer();
			timerReleve.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Exceptions are caught inside the task because an uncaught one would end the
					// Timer thread and stop all later runs.
					try {
						effectuerReleve(serial);
					} catch (Exception e) {
						logger.error(e);
						for (int i = 0; i < e.getStackTrace().length; i++) {
							logger.error("\t" + e.getStackTrace()[i]);
						}
					}
				}
			}, date, (1000 * 60));

			// Envoi des relevés au serveur toutes les minutes, à la 30e
			// seconde
			calendar.set(Calendar.SECOND, 30);
			// Same minute at second 30, for example 10:16:30, so each send runs half a minute
			// after a reading.
			date = calendar.getTime();

			Timer timerEnvoiServeur = new Timer();
			timerEnvoiServeur.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						envoyerReleves();
					} catch (Exception e) {
						logger.error(e);
						for (int i = 0; i < e.getStackTrace().length; i++) {
							logger.error("\t" + e.getStackTrace()[i]);
						}
					}
				}
			}, date, (1000 * 60));
		} catch (Exception e) {
			logger.error(e);
			for (int i = 0; i < e.getStackTrace().length; i++) {
				logger.error("\t" + e.getStackTrace()[i]);
			}
		}
	}

	/**
	 * Envoyer les relevés stockés dans la base sur le serveur, par paquet
	 * de 50 max
	 */
	private void envoyerReleves() {
		List<ReleveTeleinformation> results;
		synchronized (session) {
			Query requete = session.createQuery(
					"SELECT r FROM ReleveTeleinformation r ORDER BY r.idReleveTeleinformation");
			// Only the 50 oldest readings by id are taken; the rest wait for following runs.
			requete.setMaxResults(50);
			results = requete.list();
		}

		if (results != null && !results.isEmpty()) {
			List<ReleveTeleinformation> relevesEnvoyesASupprimer = new ArrayList<ReleveTeleinformation>();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			for (ReleveTeleinformation releve : results) {
				try {
					logger.debug("Envoi relevé du " + formatter.format(releve.getDateHeure()));

					// Préparation de l'adresse finale avec les infos du relevé
					String adresse = serveurEnvoiReleveAdresseTemplate;
					// Only the date is URL-encoded; the other values are inserted as they are.
					// Without a configured template, replace throws here and the batch stops.
					adresse = adresse.replace("{dateHeure}",
							encodeParamHttpGet(formatter.format(releve.getDateHeure())));
					adresse = adresse.replace("{identifiantCompteur}", releve.getIdentifiantCompteur());
					adresse = adresse.replace("{periodeTarifaireEnCours}", releve.getPeriodeTarifaireEnCours());
					adresse = adresse.replace("{intensiteSouscrite}", releve.getIntensiteSouscrite() + "");
					adresse = adresse.replace("{compteurHeuresCreuses}", releve.getCompteurHeuresCreuses() + "");
					adresse = adresse.replace("{compteurHeuresPleines}", releve.getCompteurHeuresPleines() + "");
					adresse = adresse.replace("{puissanceApparente}", releve.getPuissanceApparente() + "");

					// Connexion au serveur de l'adresse
					URL url = new URL(adresse);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(2 * 1000);

					// Entête
					con.setRequestMethod("GET");
					con.setRequestProperty("User-Agent", "RaspberryPi-Teleinformation-EDF");

					if (logger.isDebugEnabled() && con.getResponseCode() == 200) {
						// Réponse du serveur
						byte[] bytesReponse = IOUtils.toByteArray(con.getInputStream());
						String reponse = new String(bytesReponse);
						logger.debug("Réponse serveur: \n" + reponse);
					}

					// On enregistre ce relevé dans la liste des relevés envoyés
					// si réponse 200
					if (con.getResponseCode() == 200) {
						relevesEnvoyesASupprimer.add(releve);
					}
					con.disconnect();
				} catch (Exception e) {
					// En cas d'exception on arrête l'envoi
					logger.error("Envoi erreur");
					logger.error(e);
					for (int i = 0; i < e.getStackTrace().length; i++) {
						logger.error("\t" + e.getStackTrace()[i]);
					}
					// Sending stops at the first exception; readings already accepted are still
					// deleted below.
					break;
				}
			}

			if (relevesEnvoyesASupprimer.size() == results.size()) {
				logger.info(
						"Envoi relevés OK (" + relevesEnvoyesASupprimer.size() + "/" + results.size() + ")");
			} else {
				logger.error(
						"Envoi partiel (" + relevesEnvoyesASupprimer.size() + "/" + results.size() + ")");
			}

			// Suppression des relevés envoyés
			synchronized (session) {
				for (ReleveTeleinformation releveASupprimer : relevesEnvoyesASupprimer) {
					session.delete(releveASupprimer);
				}

				// Flush runs the deletions now rather than leaving them pending in the session.
				session.flush();
			}
		}
	}

	/**
	 * Encodage de paramètre pour appel HTTP GET
	 */
	public String encodeParamHttpGet(String uri) throws Exception {
		String resultat = null;

		if (uri != null) {
			// Null stays null. In the date format, the space becomes "+" and each colon "%3A".
			resultat = URLEncoder.encode(uri, "utf8");
		}

		return resultat;
	}

	/**
	 * Effectuer un relevé depuis la téléinformation EDF
	 */
	private void effectuerReleve(SerialPort serial) throws Exception {
		// Récupérer la trame
		List<String> trame = recupererTrame(serial);

		if(!trame.isEmpty()) {
			try {
				// Vérification du checksum de la trame
				if(!verifChecksumTrame(trame)) {
					logger.error("Relevé incorrect: checksum trame incorrect");
					logger.error("  TRAME:");
					for (String ligne : trame) {
						logger.error("\t" + ligne + " --- CHECKSUM : " + verifChecksumLigne(ligne));
					}
				} else {
					// Vérifier que l'identifiant du compteur et la période tarifaire sont bien renseignées
					String identifiantCompteur = valeurLigne(trame, "ADCO");
					String periodeTarifaireEnCours = valeurLigne(trame, "PTEC");
					
					if (identifiantCompteur != null && periodeTarifaireEnCours != null) {
						if (!identifiantCompteur.trim().isEmpty() && !periodeTarifaireEnCours.trim().isEmpty()) {
							// Si l'identifiant du compteur est bien le notre on enregistre le relevé
							if (identifiantCompteur.equals(this.identifiantCompteur)) {
								ReleveTeleinformation releveTeleinformation = new ReleveTeleinformation();
								releveTeleinformation.setDateHeure(new Date());

								// Recompilation de la trame pour enregistrer dans la base
								StringBuilder releveOriginalBuilder = new StringBuilder();
								for (String ligne : trame) {
									// Lines are joined with newlines, with none at the end.
									if (releveOriginalBuilder.length() > 0) {
										releveOriginalBuilder.append("\n");
									}
									releveOriginalBuilder.append(ligne);
								}
								releveTeleinformation.setReleveOriginal(releveOriginalBuilder.toString());

								releveTeleinformation.setIdentifiantCompteur(identifiantCompteur);
								releveTeleinformation.setPeriodeTarifaireEnCours(periodeTarifaireEnCours);
								// parseInt throws if a field is missing or not numeric. The catch
								// below then logs the error and the whole frame, and nothing is
								// stored.
								releveTeleinformation
										.setIntensiteSouscrite(Integer.parseInt(valeurLigne(trame, "ISOUSC")));

								releveTeleinformation
										.setCompteurHeuresCreuses(Integer.parseInt(valeurLigne(trame, "HCHC")));
								releveTeleinformation
										.setCompteurHeuresPleines(Integer.parseInt(valeurLigne(trame, "HCHP")));
								releveTeleinformation
										.setPuissanceApparente(Integer.parseInt(valeurLigne(trame, "PAPP")));

								// Enregistrement dans la base
								synchronized (session) {
									session.persist(releveTeleinformation);
									session.flush();
								}

								logger.info("Relevé OK: Compteur HP" + releveTeleinformation.getCompteurHeuresPleines()
										+ "/HC" + releveTeleinformation.getCompteurHeuresCreuses()
										+ " Puissance apparente " + releveTeleinformation.getPuissanceApparente()
										+ "W");
							} else {
								// L'identifiant du compteur n'est pas le bon
								logger.error("Relevé incorrect: identifiant compteur incorrect");
							}
						} else {
							// L'identifiant du compteur et/ou période tarifaire
							// sont vides
							logger.error("Relevé incorrect: identifiant compteur et/ou période tarifaire manquante(s)");
						}
					} else {
						// Les identifiants du compteur et/ou période tarifaire
						// sont à null
						logger.error("Relevé incorrect: identifiant compteur et/ou période tarifaire null");
					}
				}
			} catch (Exception e) {
				logger.error("Relevé incorrect");
				logger.error(e);
				for (int i = 0; i < e.getStackTrace().length; i++) {
					logger.error("\t" + e.getStackTrace()[i]);
				}
				logger.error("  TRAME:");
				for (String ligne : trame) {
					logger.error("\t" + ligne);
				}
			}
		} else {
			// La trame est vide
			logger.warn("Relevé incorrect: Trame vide !");
		}
	}

	/**
	 * Vérifie chaque checksum de la trame
	 */
	private boolean verifChecksumTrame(List<String> trame) {
		boolean result = false;

		// An empty frame is rejected. Every line is checked, and a single bad checksum rejects the
		// frame.
		if(!trame.isEmpty()) {
			result = true;
			for (String ligne : trame) {
				if(!verifChecksumLigne(ligne)) {
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Vérifie le checksum d'une ligne
	 */
	private boolean verifChecksumLigne(String ligne) {
		// Recalcul checksum
		// Somme1 contient la somme des codes ASCII de tous les caractères du
		// champ ÒnomÓ + le caractère SP (SPÉchap, 0x20) de sÈparation
		// entre le champ ÒnomÓ et le champ Òdonnée.
		// Somme2 contient la somme des codes ASCII de tous les caractères du
		// champ ÒdonnéeÓ, y compris les ÒSPÓ (SPÉchap) ÔterminauxÕ
		//
		// Caractère de contrôle = (Somme1 & 63) + 32
		//
		// Le & correspond ÒetÓ logique
		// Somme1 & 63 correspond donc aux six bits de poids faibles de Somme1
		// Il s'agit ensuite pour obtenir un caractère imprimable d'ajouter 32
		// (ce qui revient à forcer à 1 le 6e bit, le bit 5 reste inchangé,
		// le 7e et les bits suivants sont à 0).
		//
		// NB : Dans certains cas (par exemple pour l'horodate de la ligne ÒDATEÓ en Heure d'Été) le champ ÒdonnéeÓ peut
		// contenir un caractère SPÉchap. Il n'y a alors pas d'espace entre le
		// champ Òdonnée et le champ Òcontrôle.

		if(ligne.length() > 2) {
			// Extraire le checksum d'origine et le contenu de la ligne
			String ligneContenu = ligne.substring(0, ligne.length() - 2);
			// Stored lines look like "name value checksum". The last character is the checksum and
			// the one before it is the separator space, so the summed content stops two characters
			// from the end.
			char checksumLigne = ligne.charAt(ligne.length() - 1);

			int sum = 0;
			for (int i = 0; i < ligneContenu.length(); i++) {
				sum += ligneContenu.charAt(i);
			}
			// Keep the low six bits and add 32 to get a printable character. For example, "AB"
			// sums to 131, 131 & 63 = 3, and 3 + 32 = 35 ('#'). When the six bits are zero, the
			// checksum is 32, a space.
			sum &= 0b00111111;
			sum += 0x20;

			if (sum == checksumLigne) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Récupère la valeur de donnée à partir de son nom
	 */
	private String valeurLigne(List<String> trame, String nomLigne) {
		String valeur = null;

		if (trame != null) {
			for (String ligne : trame) {
				// The first line starting with the name wins. Its second space-separated field is
				// the value, or null if the line has none.
				if (ligne.startsWith(nomLigne)) {
					String[] data = ligne.split(" ");

					if (data.length > 1) {
						valeur = data[1];
					}
					break;
				}
			}
		}

		return valeur;
	}

	/**
	 * Récupérer la prochaine trame de Téléinformation
	 */
	private List<String> recupererTrame(SerialPort serial) throws Exception {
		List<String> trame = new ArrayList<String>();

		if (serial != null && serial.isOpened()) {
			boolean trameCommence = false;
			boolean trameTerminee = false;
			StringBuilder ligneBuilder = new StringBuilder();
			String ligne = null;
			byte[] buffer = null;

			while (!trameTerminee) {
				// Bytes are read one at a time, and a line is only examined once it ends with a
				// newline.
				buffer = serial.readBytes(1);
				if (buffer != null) {
					ligneBuilder.append(new String(buffer));

					if (ligneBuilder.toString().endsWith("\n")) {
						// Si la ligne est le début de trame "ADCO" et qu'on ne démarre pas, on démarre
						// sinon si on a déjà commencer c'est qu'on vient d'arriver à la fin donc on termine
						if (ligneBuilder.toString().startsWith("ADCO ") && !trameCommence) {
							trameCommence = true;
						} else if (ligneBuilder.toString().startsWith("ADCO ") && trameCommence) {
							trameCommence = false;
							trameTerminee = true;
						}

						if (trameCommence) {
							ligne = ligneBuilder.toString();
							
							// Ligne de plus de trois champs : on remet deux espaces après le trim
							if(ligne.split(" ").length > 3) {
								ligne = ligne.trim() + "  ";
							} else {
								ligne = ligne.trim();
							}
							
							trame.add(ligne);
						}

						ligneBuilder = new StringBuilder();
					}
				} else {
					// Short pause when nothing was returned, so the loop does not spin.
					Thread.sleep(10);
				}
			}
		}

		return trame;
	}
}
