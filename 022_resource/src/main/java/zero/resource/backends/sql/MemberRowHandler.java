package zero.resource.backends.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.pdq.runtime.handlers.RowHandler;

import zero.resource.Member;
import zero.resource.Type;
import zero.resource.fields.Field;

/**
 * Makes a Member of the type from a row: each field reads its column and converts the value.
 */
public class MemberRowHandler implements RowHandler<Member> {

	private final Type type;

	public MemberRowHandler(Type type) {
		this.type = type;
	}

	public Member handle(ResultSet resultSet, Member member) throws SQLException {
		// LinkedHashMap keeps the member's values in the order of the type's fields.
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Field field : type.getFields().values()) {
			// convertTo runs on the raw column value, so a member read from a row holds the same
			// types as converted input.
			values.put(field.name, field.convertTo(field.extractFrom(resultSet)));
		}
		return new Member(type, values);
	}
}
