package fr.nortezo.teleinformationedf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.nortezo.teleinformationedf.db.entity.ReleveTeleinformation;
import fr.nortezo.teleinformationedf.db.hibernate.HibernateUtil;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import jssc.SerialPort;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Les trois tâches de TeleinformationEDF sur la base teleinformation_test (voir README).
 */
public class TeleinformationEDFTest {
	private static SessionFactory sessionFactory;
	private static Session session;

	@BeforeClass
	public static void ouvrirSession() {
		sessionFactory = new HibernateUtil().buildSessionFactory("127.0.0.1", "teleinformation_test", "teleinformation",
				"teleinformation");
		session = sessionFactory.openSession();
	}

	@Before
	public void viderTable() {
		session.createQuery("DELETE FROM ReleveTeleinformation").executeUpdate();
		session.clear();
	}

	// Démarrage

	@Test
	public void demarrageLitLaConfigurationEtOuvreLaSession() throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream("config.properties"));
		TeleinformationEDF teleinformationEDF = new TeleinformationEDF();

		// Sans compteur sur /dev/ttyAMA0, start() s'arrête à l'ouverture du port série
		teleinformationEDF.start();

		assertEquals(config.getProperty("compteur.identifiant").trim(),
				champ("identifiantCompteur").get(teleinformationEDF));
		assertEquals(config.getProperty("serveurEnvoiReleve.adresseTemplate").trim(),
				champ("serveurEnvoiReleveAdresseTemplate").get(teleinformationEDF));
		assertTrue(((Session) champ("session").get(teleinformationEDF)).isOpen());
	}

	// Relevé

	@Test
	public void releveEnregistreLaTrame() throws Exception {
		String trame = trame(ligne("ADCO", "012345678901"), ligne("OPTARIF", "HC.."), ligne("ISOUSC", "30"),
				ligne("HCHC", "001234567"), ligne("HCHP", "007654321"), ligne("PTEC", "HC.."), ligne("PAPP", "01150"));

		relever(trame);

		List<ReleveTeleinformation> releves = releves();
		assertEquals(1, releves.size());
		ReleveTeleinformation releve = releves.get(0);
		assertEquals("012345678901", releve.getIdentifiantCompteur());
		assertEquals("HC..", releve.getPeriodeTarifaireEnCours());
		assertEquals(30, releve.getIntensiteSouscrite());
		assertEquals(1234567, releve.getCompteurHeuresCreuses());
		assertEquals(7654321, releve.getCompteurHeuresPleines());
		assertEquals(1150, releve.getPuissanceApparente());
		assertEquals(trame.replaceAll("[\u0002\u0003\r]", "").trim(), releve.getReleveOriginal());
	}

	@Test
	public void releveAvecChecksumEspaceEnregistre() throws Exception {
		// "PTEC HP.." a pour checksum un espace : la ligne a alors plus de trois champs
		relever(trame(ligne("ADCO", "012345678901"), ligne("ISOUSC", "30"), ligne("HCHC", "001234567"),
				ligne("HCHP", "007654321"), ligne("PTEC", "HP.."), ligne("PAPP", "01150")));

		assertEquals("HP..", releves().get(0).getPeriodeTarifaireEnCours());
	}

	@Test
	public void releveIncorrectNonEnregistre() throws Exception {
		String debut = ligne("ISOUSC", "30") + ligne("HCHC", "001234567");
		String fin = ligne("PTEC", "HC..") + ligne("PAPP", "01150");

		// Checksum incorrect (HCHP 007654321 a pour checksum '/')
		relever(trame(ligne("ADCO", "012345678901"), debut, "\nHCHP 007654321 !\r", fin));
		// Autre compteur
		relever(trame(ligne("ADCO", "999999999999"), debut, ligne("HCHP", "007654321"), fin));
		// Sans puissance apparente
		relever(trame(ligne("ADCO", "012345678901"), debut, ligne("HCHP", "007654321"), ligne("PTEC", "HC..")));

		assertEquals(0, releves().size());
	}

	// Envoi

	@Test
	public void envoiRelevesPuisSuppression() throws Exception {
		enregistrer("2026-12-17 15:32:00", 1150);
		enregistrer("2026-12-17 15:33:00", 980);
		List<String> requetes = new ArrayList<String>();
		HttpServer serveur = serveur(requetes, 200, 200);

		try {
			envoyer(serveur);
		} finally {
			serveur.stop(0);
		}

		assertEquals(Arrays.asList(requete("2026-12-17+15%3A32%3A00", 1150), requete("2026-12-17+15%3A33%3A00", 980)),
				requetes);
		assertEquals(0, releves().size());
	}

	@Test
	public void envoiEnDebugContinueApresUneErreur() throws Exception {
		enregistrer("2026-12-17 15:32:00", 1150);
		enregistrer("2026-12-17 15:33:00", 980);
		HttpServer serveur = serveur(new ArrayList<String>(), 500, 200);
		Logger logger = Logger.getLogger(TeleinformationEDF.class);
		logger.setLevel(Level.DEBUG);

		try {
			envoyer(serveur);
		} finally {
			logger.setLevel(null);
			serveur.stop(0);
		}

		List<ReleveTeleinformation> releves = releves();
		assertEquals(1, releves.size());
		assertEquals(1150, releves.get(0).getPuissanceApparente());
	}

	@Test
	public void releveEtEnvoiEnMemeTemps() throws Exception {
		// Les deux minuteurs partagent la session
		final String trame = trame(ligne("ADCO", "012345678901"), ligne("ISOUSC", "30"), ligne("HCHC", "001234567"),
				ligne("HCHP", "007654321"), ligne("PTEC", "HP.."), ligne("PAPP", "01150"));
		Integer[] statuts = new Integer[100];
		Arrays.fill(statuts, 200);
		List<String> requetes = new ArrayList<String>();
		HttpServer serveur = serveur(requetes, statuts);
		Thread releves = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					relever(trame);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		try {
			releves.start();
			while (releves.isAlive()) {
				envoyer(serveur);
			}
			envoyer(serveur);
		} finally {
			serveur.stop(0);
		}

		assertEquals(100, requetes.size());
		assertEquals(0, releves().size());
	}

	/**
	 * Port série qui sert sans fin les octets d'une trame, comme le compteur
	 */
	private static class PortSerieTest extends SerialPort {
		private final byte[] octets;
		private int position = 0;

		PortSerieTest(String trame) {
			super("/dev/null");
			octets = trame.getBytes();
		}

		@Override
		public boolean isOpened() {
			return true;
		}

		@Override
		public byte[] readBytes(int nombre) {
			byte[] lus = new byte[nombre];
			for (int i = 0; i < nombre; i++) {
				lus[i] = octets[position++ % octets.length];
			}
			return lus;
		}
	}

	private static String ligne(String nom, String valeur) {
		int somme = 0;
		for (char c : (nom + " " + valeur).toCharArray()) {
			somme += c;
		}
		return "\n" + nom + " " + valeur + " " + (char) ((somme & 63) + 32) + "\r";
	}

	private static String trame(String... lignes) {
		StringBuilder trame = new StringBuilder("\u0002");
		for (String ligne : lignes) {
			trame.append(ligne);
		}
		return trame.append("\u0003").toString();
	}

	private static String requete(String dateHeure, int puissanceApparente) {
		return "dateHeure=" + dateHeure + "&identifiantCompteur=012345678901&periodeTarifaireEnCours=HP.."
				+ "&intensiteSouscrite=30&compteurHeuresCreuses=1234567&compteurHeuresPleines=7654321&puissanceApparente="
				+ puissanceApparente;
	}

	private void relever(String trame) throws Exception {
		methode("effectuerReleve", SerialPort.class).invoke(teleinformationEDF(null), new PortSerieTest(trame));
	}

	private void envoyer(HttpServer serveur) throws Exception {
		String template = "http://127.0.0.1:" + serveur.getAddress().getPort() + "/releve?dateHeure={dateHeure}"
				+ "&identifiantCompteur={identifiantCompteur}&periodeTarifaireEnCours={periodeTarifaireEnCours}"
				+ "&intensiteSouscrite={intensiteSouscrite}&compteurHeuresCreuses={compteurHeuresCreuses}"
				+ "&compteurHeuresPleines={compteurHeuresPleines}&puissanceApparente={puissanceApparente}";
		methode("envoyerReleves").invoke(teleinformationEDF(template));
	}

	private TeleinformationEDF teleinformationEDF(String template) throws Exception {
		TeleinformationEDF teleinformationEDF = new TeleinformationEDF();
		champ("session").set(teleinformationEDF, session);
		champ("identifiantCompteur").set(teleinformationEDF, "012345678901");
		champ("serveurEnvoiReleveAdresseTemplate").set(teleinformationEDF, template);
		return teleinformationEDF;
	}

	/**
	 * Serveur qui note chaque requête et répond les statuts donnés, dans l'ordre
	 */
	private static HttpServer serveur(final List<String> requetes, Integer... statuts) throws Exception {
		final LinkedList<Integer> reponses = new LinkedList<Integer>(Arrays.asList(statuts));
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serveur.createContext("/releve", echange -> {
			requetes.add(echange.getRequestURI().getRawQuery());
			echange.sendResponseHeaders(reponses.poll(), 2);
			echange.getResponseBody().write("OK".getBytes());
			echange.close();
		});
		serveur.start();
		return serveur;
	}

	private static void enregistrer(String dateHeure, int puissanceApparente) throws Exception {
		ReleveTeleinformation releve = new ReleveTeleinformation();
		releve.setDateHeure(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateHeure));
		releve.setIdentifiantCompteur("012345678901");
		releve.setPeriodeTarifaireEnCours("HP..");
		releve.setIntensiteSouscrite(30);
		releve.setCompteurHeuresCreuses(1234567);
		releve.setCompteurHeuresPleines(7654321);
		releve.setPuissanceApparente(puissanceApparente);
		session.persist(releve);
		session.flush();
	}

	/**
	 * Relevés en base, lus par une autre session : seul ce qui est validé est vu
	 */
	@SuppressWarnings("unchecked")
	private static List<ReleveTeleinformation> releves() {
		Session autreSession = sessionFactory.openSession();
		try {
			return autreSession.createQuery("FROM ReleveTeleinformation ORDER BY idReleveTeleinformation").list();
		} finally {
			autreSession.close();
		}
	}

	private static Method methode(String nom, Class<?>... types) throws Exception {
		Method methode = TeleinformationEDF.class.getDeclaredMethod(nom, types);
		methode.setAccessible(true);
		return methode;
	}

	private static Field champ(String nom) throws Exception {
		Field champ = TeleinformationEDF.class.getDeclaredField(nom);
		champ.setAccessible(true);
		return champ;
	}
}
