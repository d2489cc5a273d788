// Stand-in du compteur EDF : pas de compteur ici, ce programme en tient lieu.
// Il écrit une trame de téléinformation (format historique) par seconde sur la sortie standard,
// que socat présente comme port série /dev/ttyAMA0.
// Usage : java stubs/CompteurEdf.java ADCO PTEC ISOUSC HCHC HCHP PAPP
import java.io.ByteArrayOutputStream;

public class CompteurEdf {
	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("Usage : java stubs/CompteurEdf.java ADCO PTEC ISOUSC HCHC HCHP PAPP");
			System.exit(1);
		}
		String[][] groupes = { { "ADCO", args[0] }, { "OPTARIF", "HC.." }, { "ISOUSC", args[2] },
				{ "HCHC", args[3] }, { "HCHP", args[4] }, { "PTEC", args[1] }, { "IINST", "005" },
				{ "IMAX", "030" }, { "PAPP", args[5] }, { "HHPHC", "A" }, { "MOTDETAT", "000000" } };

		// Jusqu'à ce que la sortie soit fermée
		while (!System.out.checkError()) {
			ByteArrayOutputStream trame = new ByteArrayOutputStream();
			trame.write(0x02);
			for (String[] groupe : groupes) {
				String contenu = groupe[0] + " " + groupe[1];
				// Caractère de contrôle = (somme des caractères de "nom SP donnée" & 63) + 32
				int somme = 0;
				for (char c : contenu.toCharArray()) {
					somme += c;
				}
				trame.write(("\n" + contenu + " " + (char) ((somme & 63) + 32) + "\r").getBytes("US-ASCII"));
			}
			trame.write(0x03);
			System.out.write(trame.toByteArray());
			System.out.flush();
			Thread.sleep(1000);
		}
	}
}
