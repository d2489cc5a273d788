/*
 * Builds a Hibernate SessionFactory for MySQL. It loads hibernate.cfg.xml, then overrides the
 * connection URL, user and password with the caller's values, so these take precedence over the
 * file.
 */
package fr.nortezo.teleinformationedf.db.hibernate;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

public class HibernateUtil 
{	
	static final Logger logger = Logger.getLogger(HibernateUtil.class);
	
	public SessionFactory buildSessionFactory(String serveur, String bdd, String identifiant, String motDePasse)
	{
		try 
		{
			Configuration configHibernate = new AnnotationConfiguration();
			configHibernate.configure("hibernate.cfg.xml");
			configHibernate.setProperty("hibernate.connection.url", "jdbc:mysql://" + serveur + ":3306/" + bdd + "?autoReconnect=true&useUnicode=yes&characterEncoding=UTF-8");
			configHibernate.setProperty("hibernate.connection.username", identifiant);
			configHibernate.setProperty("hibernate.connection.password", motDePasse);
			// Create the SessionFactory from hibernate.cfg.xml, loaded above
			return configHibernate.buildSessionFactory();
		}
		catch (Throwable ex) 
		{
			// Make sure you log the exception, as it might be swallowed
			logger.error("Initial SessionFactory creation failed." + ex);
			// Callers must catch an Error rather than an Exception to handle a failed build.
			throw new ExceptionInInitializerError(ex);
		}
	}
}
