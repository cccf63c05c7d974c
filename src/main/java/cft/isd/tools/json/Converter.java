package cft.isd.tools.json;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.JAXBContextProperties;
import org.eclipse.persistence.jaxb.MarshallerProperties;

/**
 * JSON of the messaging host, bound through JAXB (EclipseLink MOXy). A value of a declared type
 * Object is written with its type: {"type":"int","value":5}.
 */
public class Converter {

	private static final Map<Set<Class<?>>, JAXBContext> contexts = new HashMap<>();

	private Converter() {
	}

	private static synchronized JAXBContext context(Set<Class<?>> classes) throws JAXBException {
		JAXBContext context = contexts.get(classes);
		if (context == null) {
			Map<String, Object> props = new HashMap<>();
			props.put(JAXBContextProperties.MEDIA_TYPE, "application/json");
			props.put(JAXBContextProperties.JSON_INCLUDE_ROOT, false);
			context = JAXBContextFactory.createContext(classes.toArray(new Class[0]), props);
			contexts.put(classes, context);
		}
		return context;
	}

	public static SKSJMethod toSKSJMethod(String json) throws JAXBException {
		Set<Class<?>> classes = new LinkedHashSet<>();
		classes.add(SKSJMethod.class);
		Unmarshaller unmarshaller = context(classes).createUnmarshaller();
		return unmarshaller.unmarshal(new StreamSource(new StringReader(json)), SKSJMethod.class).getValue();
	}

	/**
	 * The object with the classes of what it holds. A failure gives a JSON error object, so the
	 * caller always has a message to send.
	 */
	public static String toJSON(Object object) {
		Set<Class<?>> classes = new LinkedHashSet<>();
		classes.add(object.getClass());
		if (object instanceof SKSJResult) {
			Object result = ((SKSJResult) object).getValue();
			for (Object value : result instanceof Collection ? (Collection<?>) result : listOf(result)) {
				if (value != null && !value.getClass().getName().startsWith("java.")) {
					classes.add(value.getClass());
				}
			}
		}
		try {
			Marshaller marshaller = context(classes).createMarshaller();
			marshaller.setProperty(MarshallerProperties.JSON_MARSHAL_EMPTY_COLLECTIONS, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();
		} catch (JAXBException ex) {
			return "{\"code\":1001,\"text\":\"JSON: " + String.valueOf(ex.getMessage()).replace('"', '\'') + "\"}";
		}
	}

	private static List<Object> listOf(Object value) {
		List<Object> list = new ArrayList<>();
		list.add(value);
		return list;
	}
}
