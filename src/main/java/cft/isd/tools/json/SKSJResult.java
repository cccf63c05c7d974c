package cft.isd.tools.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reply to a request that succeeded: {"result":value}, or {"list":[values]} for a list, or {} for
 * nothing.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SKSJResult {

	private Object result;

	private List<Object> list;

	private SKSJResult() {
	}

	public SKSJResult(Object result) {
		if (result instanceof Collection) {
			this.list = new ArrayList<>((Collection<?>) result);
		} else {
			this.result = result;
		}
	}

	Object getValue() {
		return list != null ? list : result;
	}
}
