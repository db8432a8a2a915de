/*
 * Read-only integer key field that turns numbers and numeric text into Integer and adds start and
 * increment to its map.
 */
package zero.resource.fields;

import java.util.List;
import java.util.Map;

import zero.resource.exceptions.ValidationException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;

/**
 * Integer key that the database generates, counting from start by increment (both 1 when not
 * given).
 */
public class AutoField extends Field {

	private static List<String> __fields__ = ListFactory.create("start", "increment");

	public Integer start = 1;

	public Integer increment = 1;

	public AutoField(Map<String, Object> kwargs) {
		super(kwargs);
		this.mixin(kwargs);
		// Assigned after mixin, so the type stays integer and the field read-only whatever mixin
		// applied from kwargs.
		this.type = "integer";
		this.readonly = true;
		this.postCreate();
	}

	@Override
	public Object convertTo(Object value) {
		value = super.convertTo(value);
		if (!Truth.checkNotNull(value) || value instanceof Integer) {
			return value;
		}
		try {
			// A Number is truncated, so 3.9 gives 3; text is trimmed, so " 42 " gives 42, while
			// "4.2" throws and becomes a ValidationException under the field's name.
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			ValidationException v = new ValidationException();
			v.setMessage(this.name, Messages.__("FIELD_ERROR_INTEGER"));
			throw v;
		}
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put(__fields__.get(0), start);
		map.put(__fields__.get(1), increment);
		return map;
	}
}
