// Stand-in du serveur qui reçoit les relevés : pas de serveur ici, ce programme en tient lieu.
// Il écoute sur 127.0.0.1, affiche les paramètres de chaque relevé reçu en GET sur /releve et répond 200.
// Usage : java stubs/ServeurReleves.java 8080
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class ServeurReleves {
	public static void main(String[] args) throws Exception {
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		serveur.createContext("/releve", echange -> {
			String requete = echange.getRequestURI().getRawQuery();
			System.out.println("Relevé reçu : " + URLDecoder.decode(requete == null ? "" : requete, "UTF-8").replace("&", " "));
			echange.sendResponseHeaders(200, 2);
			echange.getResponseBody().write("OK".getBytes());
			echange.close();
		});
		serveur.start();
		System.out.println("Serveur de relevés à l'écoute sur http://127.0.0.1:" + args[0] + "/releve");
	}
}
