/*
 * Builds Hibernate session factories and sessions from an XML configuration resource plus a list
 * of annotated entity classes. Every factory is built from a Configuration whose properties feed a
 * StandardServiceRegistryBuilder. The openSession methods build a new factory for each session.
 * closeSession is their counterpart: it flushes and clears the session, then closes both the
 * session and the factory it came from, so passing it a session from a shared factory closes that
 * factory too.
 */
package rest.lets.persistence;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.hibernate.service.ServiceRegistry;

public class PersistenceHandler {

	@SuppressWarnings("deprecation")
	public static SessionFactory buildSessionFactory(
			Class<?>[] annotatedClasses, DefaultNamingStrategy namingStrategy){
		// A null file name makes the three-argument overload call Configuration.configure() with
		// its default resource.
		return buildSessionFactory(null,annotatedClasses,namingStrategy);
	}

	public static SessionFactory buildSessionFactory(String configurationFile, 
			Class<?>[] annotatedClasses){
		return buildSessionFactory(configurationFile,annotatedClasses,null);
	}

	@SuppressWarnings("deprecation")
	public static SessionFactory buildSessionFactory(String configurationFile,
		Class<?>[] annotatedClasses, DefaultNamingStrategy namingStrategy){
		Configuration configuration = null;
		if (configurationFile != null)
			configuration = new Configuration().configure(configurationFile);
		else
			configuration = new Configuration().configure();
			
		// annotatedClasses is iterated directly, so it must not be null; an empty array adds no
		// entities.
		for (Class<?> c : annotatedClasses) {
			configuration.addAnnotatedClass(c);
		}
		// With a null strategy, the configuration keeps its default naming.
		if (namingStrategy != null)
			configuration.setNamingStrategy(namingStrategy);
		ServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder()
		.applySettings(configuration.getProperties()).build();
		return configuration.buildSessionFactory(serviceRegistry);
	}

	public static SessionFactory buildSession(Class<?>[] AnnotatedClasses){
		return buildSessionFactory(AnnotatedClasses,null);
	}

	public static Session openSession(String configurationFile, 
			Class<?>[] AnnotatedClasses){
		Configuration configuration = new Configuration().configure(configurationFile);
		for (Class<?> c : AnnotatedClasses) {
			configuration.addAnnotatedClass(c);
		}
		ServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder()
		.applySettings(configuration.getProperties()).build();
		SessionFactory sessionFactory = configuration
				.buildSessionFactory(serviceRegistry);
		// Afterwards the factory built here is reachable only through the session's
		// getSessionFactory, which is how closeSession finds it.
		return sessionFactory.openSession();
	}

	public static Session openSession(String configurationFile, Class<?> AnnotatedClass){
		Configuration configuration = new Configuration().configure(configurationFile);
		configuration.addAnnotatedClass(AnnotatedClass);
		ServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder()
		.applySettings(configuration.getProperties()).build();
		SessionFactory sessionFactory = configuration
				.buildSessionFactory(serviceRegistry);
		return sessionFactory.openSession();
	}

	public static void closeSession(Session session){
		// The factory is read before the session closes, so it can still be closed afterwards.
		SessionFactory sessionFactory = session.getSessionFactory();
		// Pending changes are written and the session is closed before the factory closes, because
		// closing the factory does not release the session's connection.
		session.flush();
		// Clearing detaches every object from the session, so none of them is tracked by it after
		// the close.
		session.clear();
		session.close();
		sessionFactory.close();
	}
}
