package cft.isd.tools.json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A request: the name of a public method and its arguments, each with its type, e.g.
 * {"method":"setProvider","params":[{"type":"int","value":2}]}. Types: string, int, long, boolean.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SKSJMethod {

	private String method;

	private List<Param> params = new ArrayList<>();

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Param {

		private String type;

		private String value;
	}

	private static Class<?> typeOf(String type) throws NoSuchMethodException {
		switch (String.valueOf(type)) {
			case "string":
				return String.class;
			case "int":
				return int.class;
			case "long":
				return long.class;
			case "boolean":
				return boolean.class;
			default:
				throw new NoSuchMethodException("Unknown argument type " + type);
		}
	}

	private static Object valueOf(Class<?> type, String value) {
		if (type == int.class) {
			return Integer.valueOf(value);
		} else if (type == long.class) {
			return Long.valueOf(value);
		} else if (type == boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/**
	 * Calls the public method of the target with this name and these argument types. An unchecked
	 * exception of the method comes out wrapped in a RuntimeException; a checked one in the
	 * InvocationTargetException.
	 */
	public Object invoke(Object target) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class<?>[] types = new Class<?>[params.size()];
		Object[] args = new Object[params.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = typeOf(params.get(i).type);
			args[i] = valueOf(types[i], params.get(i).value);
		}
		Method m = target.getClass().getMethod(String.valueOf(method), types);
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof RuntimeException) {
				throw new RuntimeException(ex.getCause());
			}
			throw ex;
		}
	}
}
