/*
 * Base class for vendor-specific SQL dialects. getDatabase reads the vendor from the configured
 * data manager, matches it against the configured SQL backends and instantiates the class named
 * there. Subclasses supply operator, format and data-type maps. parseKeywordQuery uses these maps,
 * through getWhereClause and format, to turn keyword filters into WHERE fragments and parameters.
 * getSql and getCountSql build a SELECT statement from a type, a filter provider, chosen fields
 * and ordering, and return a two-element list of the SQL text and its positional parameters.
 */
package zero.resource.backends.sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.core.context.GlobalContext;
import zero.data.Manager;
import zero.resource.Type;
import zero.resource.conditions.SqlProvider;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.fields.Field;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;
import zero.util.MapFactory;

public abstract class Database {

  private static final String TR_SUFFIX = "_TR";

  private static final String SQ_SUFFIX = "_SQ";

  private static final String COUNT_SQL = "COUNT(*)";

  private static final String UNCHECKED = "unchecked";

  private static final String POUND_CLASS = "#class";

  private static final String CONFIG_SQL_URL_SLASH = "/config/resource/sql/";

  private static final String CONFIG_SQL_URI = "/config/resource/sql";

  private static final String RESOURCE_DBKEY = "/config/resource/dbKey";

  private static final String FORMAT_BEFORE_PARANTHESES = "%s(%s)";

  private static final String CLASS_NAME = Database.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(
    CLASS_NAME, "zero.resource.messages"
  );

  /**
   * Cached statically from the first data manager; later calls reuse it even if the configured
   * dbKey has changed.
   */
  private static String vendor = null;

  private static String version = null;

  /**
   * Passed to String.split, so it is treated as a regular expression.
   */
  static String QUERY_SEPARATOR = (String) GlobalContext.zget(
    "/config/resource/query-separator"
  );

  /**
   * Lookup types that getWhereClause renders as a function call on the column, through
   * dateTypeFormat.
   */
  static final List<String> DATE_FIELDS = (List) GlobalContext.zget(
    "/config/resource/date-elements"
  );

  public Database() {
    super();
  }

  public abstract Map<String,String> getDataTypes();

  public abstract Map<String,String> getFormats();

  public abstract Map<String,String> getOperators();

  /**
   * Default for dialects without auto-increment support: null, not an empty list.
   */
  public List<String> getAutoIncrementSql(Type type) {
    return null;
  }

  public List<String> getAutoIncrementDropSql(Type type) {
    return null;
  }

  /**
   * When the dialect has a format for this lookup type, the value is passed through String.format,
   * e.g. a template "%s%%" with "ab" gives "ab%"; otherwise the value is returned unchanged.
   */
  public Object format(String lookup_type, Object value) {
    if (getFormats().containsKey(lookup_type)) {
      value = String.format(getFormats().get(lookup_type), value);
    }
    return value;
  }

  /**
   * E.g. lookup type "year" and column "created" give "YEAR(created)".
   */
  public String dateTypeFormat(String lookup_type, String field_sql) {
    return String.format(
      FORMAT_BEFORE_PARANTHESES, lookup_type.toUpperCase(), field_sql
    );
  }

  public Object toSqlType(Object value) {
    if (Truth.checkNotNull(value)) {
      Class value_class = value.getClass();
      // The exact class is compared, so Date subclasses such as java.sql.Timestamp pass through
      // unchanged. Booleans become 1 or 0, and null is returned as is.
      if (value_class.equals(java.util.Date.class)) {
        return new Timestamp(((java.util.Date) value).getTime());
      } else if (
        value_class.equals(Boolean.TYPE) || value_class.equals(Boolean.class)
      ) {
        if (Truth.check(value)) {
          return 1;
        } else {
          return 0;
        }
      }
    }
    return value;
  }

  /**
   * Rewrites values in place: put on a key that already exists is not a structural change, so the
   * iteration stays valid. The same map is returned.
   */
  public Map<String,Object> getSqlTypeMap(Map<String,Object> kwargs) {
    Iterator<Map.Entry<String,Object>> iter = kwargs.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String,Object> entry = iter.next();
      String key = entry.getKey();
      Object value = entry.getValue();
      value = toSqlType(value);
      kwargs.put(key, value);
    }
    return kwargs;
  }

  public static Database getDatabase() {
    String dbKey = (String) GlobalContext.zget(RESOURCE_DBKEY);
    Manager data = Manager.create(dbKey);
    if (null == vendor) {
      setVendor(data);
    }
    if (null == vendor) {
      throw new RuntimeException(Messages.___2("VENDOR_ERROR", dbKey));
    }
    // The first configured key found, ignoring case, anywhere inside the vendor string wins, e.g.
    // key "derby" matches vendor "Apache Derby"; configuration order therefore decides overlaps.
    List<String> configuredVendors = GlobalContext.zlist(CONFIG_SQL_URI, false);
    String className = null;
    Iterator<String> iter = configuredVendors.iterator();
    while (iter.hasNext()) {
      String key = iter.next();
      if (vendor.toLowerCase().indexOf(key.toLowerCase()) != -1) {
        className = (String) GlobalContext.zget(
          CONFIG_SQL_URL_SLASH + key + POUND_CLASS
        );
        break;
      }
    }
    if (null == className) {
      throw new RuntimeException(Messages.__("BAD_CG"));
    }
    Database database = null;
    try {
      // Needs an accessible no-argument constructor; any reflective failure is rethrown wrapped in
      // a RuntimeException.
      Class<Database> databaseClass = (Class<Database>) Class.forName(className);
      database = (Database) databaseClass.newInstance();
      return database;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    }
  }

  protected static void setVendor(Manager data) {
    String theVendor = data.getVendor();
    vendor = theVendor;
  }

  public Map<String,Object> parseKeywordQuery(
    Map<String,Object> kwargs, Type type
  ) {
    final String METHOD_NAME = "parseKeywordQuery";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME, new Object[] {kwargs, type});
    }
    List<Object> where = new ArrayList<Object>();
    List<Object> params = new ArrayList<Object>();
    Iterator<Map.Entry<String,Object>> iter = kwargs.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String,Object> entry = iter.next();
      String key = entry.getKey();
      Object value = entry.getValue();
      // The key's last segment is the lookup type and the segment before it is the field, e.g.
      // "age", separator, "lt" gives field "age" with lookup "lt". Any earlier segments are
      // ignored.
      List<String> path = DefaultGroovyMethods.toList(key.split(QUERY_SEPARATOR));
      String lookupType = path.remove(path.size() - 1);
      // With a single segment, such as "age", that segment is the field and the lookup becomes
      // "equals".
      if (!Truth.check(path.size())) {
        path.add(lookupType);
        lookupType = "equals";
      }
      if (path.size() < 1) {
        throw new MalformedConditionException(Messages.___2("PARSE_FAILED", key));
      }
      String field_name = path.remove(path.size() - 1);
      Field fieldSpec = type.getField(field_name);
      if (!Truth.checkNotNull(fieldSpec)) {
          throw new MalformedConditionException(Messages.___2("PARSE_FAILED", key));
      }
      // One WHERE fragment and one parameter are added per key, in the same order, so positions
      // stay matched. For "in", the parameter is the whole collection; the SQL builders flatten it
      // later.
      value = filterValue(lookupType, fieldSpec, value);
      where.add(getWhereClause(lookupType, fieldSpec.column_name, value));
      params.add(format(lookupType, value));
    }
    Map<String,Object> result = MapFactory.create(
      "where", where, "params", params
    );
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, result);
    }
    return result;
  }

  public String getWhereClause(
    String lookup_type, String field_name, Object value
  ) {
    final String METHOD_NAME = "getWhereClause";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(
        CLASS_NAME, METHOD_NAME, new Object[] {lookup_type, field_name, value}
      );
    }
    String field_sql = field_name;
    String where_clause = null;
    // The dialect's operator map is checked first, so it can override the built-in "in", "between"
    // and date handling. A lookup that matches nothing throws MalformedConditionException.
    if (getOperators().containsKey(lookup_type)) {
      String operator = ((String) getOperators().get(lookup_type));
      where_clause = Messages.___2("FIELD_AND_OPERATOR", field_sql, operator);
    } else if ("in".equals(lookup_type)) {
      String in_string = null;
      // One placeholder per element, e.g. three elements give "?,?,?". An empty collection gives
      // a clause that matches no rows.
      if (value instanceof Collection) {
        Collection<?> list = (Collection) value;
        String[] qs = new String[list.size()];
        Arrays.fill(qs, "?");
        in_string = DefaultGroovyMethods.join(qs, ",");
      } else if (value instanceof Object[]) {
        Object[] list = (Object[]) value;
        String[] qs = new String[list.length];
        Arrays.fill(qs, "?");
        in_string = DefaultGroovyMethods.join(qs, ",");
      } else {
        throw new RuntimeException(Messages.__("IN_OPERATOR_ERROR"));
      }
      where_clause = in_string.length() == 0
        ? "1 = 0"
        : Messages.___2("FIELD_IN", field_sql, in_string);
    } else if ("between".equals(lookup_type)) {
      where_clause = Messages.___2("BETWEEN_FIELDS", field_sql);
    } else if (DATE_FIELDS.contains(lookup_type)) {
      String dateString = dateTypeFormat(lookup_type, field_sql);
      where_clause = Messages.___2("PREDICATE_TEMPLATE", dateString);
    }
    if (!Truth.checkNotNull(where_clause)) {
        throw new MalformedConditionException(Messages.___2(
          "WHERE_CLAUSE_FAILED", lookup_type, field_name, value
        ));
    }
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, where_clause);
    }
    return where_clause;
  }

  public Object filterValue(String lookupType, Field fieldSpec, Object value) {
    return value;
  }

  public List<?> getCountSql(
    final Type type, final SqlProvider memberFilters
  ) {
    final String METHOD_NAME = "getCountSql";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME);
    }
    final String db_table = type.getDbTable();
    // The provider may return a single fragment, a list or nothing, so the value is normalized to
    // a list before joining.
    final Map<String, Object> where_params = memberFilters.getSql(type);
    Object where = where_params.get("where");
    if (null == where) {
      where = Collections.emptyList();
    }
    if (!(where instanceof List)) {
      where = ListFactory.create(where);
    }
    List<?> params = (List<?>) where_params.get("params");
    // Flattening spreads nested collections, such as an "in" list, into single positional values
    // that match the "?,?,?" placeholders.
    if (Truth.check(params)) {
      params = DefaultGroovyMethods.flatten(params);
    }
    final List<String> sql = ListFactory.create(
      "SELECT",
      COUNT_SQL,
      "FROM",
      db_table
    );
    // WHERE is added only when the list is non-empty and its first fragment passes Truth.check;
    // later fragments are not checked.
    if (Truth.check(where) && (
          !(where instanceof List) || (
            (where instanceof List) && Truth.check(((List) where).get(0))
          )
        )
    ) {
      sql.add("WHERE");
      sql.add(DefaultGroovyMethods.join((List) where, " AND "));
    }
    // Result is [sql, params]; params stays null when the provider supplied none.
    final List<?> results = ListFactory.create(
      DefaultGroovyMethods.join(sql, " "), params
    );
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, results);
    }
    return results;
  }

  public List<?> getSql(final zero.resource.Collection collection) {
    return getSql(
      collection.getType(),
      collection.getMemberFilters(),
      collection.getPropertyFilters(),
      collection.getMappedFields(),
      collection.getOrderBy()
    );
  }

  public List<?> getSql(
    final Type type,
    final SqlProvider memberFilters,
    final List<String> propertyFilters,
    final Map<String, String> mappedFields,
    final List<String> orderBy
  ) {
    final String METHOD_NAME = "getSql";
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(CLASS_NAME, METHOD_NAME);
    }
    final String db_table = type.getDbTable();
    final List<String> select = new ArrayList<String>();
    if (Truth.check(propertyFilters)) {
      // Each requested field is selected from the table, with the mapped-field template used when
      // the field has an entry in mappedFields.
      for (String field_name : propertyFilters) {
        final Field field = type.getField(field_name);
        if (Truth.checkNotNull(mappedFields.get(field_name))) {
          select.add(Messages.___2(
            "MAPPED_FIELD_TEMPLATE",
            db_table,
            mappedFields.get(field_name),
            field.name
          ));
        } else {
          select.add(Messages.___2(
            "FIELD_TEMPLATE",
            db_table,
            field.name
          ));
        }
      }
    }
    final Map<String, Object> where_params = memberFilters.getSql(type);
    Object where = where_params.get("where");
    if (null == where) {
      where = Collections.emptyList();
    }
    if (!(where instanceof List)) {
      where = ListFactory.create(where);
    }
    List<?> params = (List<?>) where_params.get("params");
    if (Truth.check(params)) {
      params = DefaultGroovyMethods.flatten(params);
    }
    final List<String> sql = ListFactory.create(
      "SELECT"
    );
    // Falls back to "*" when no field is requested.
    if (Truth.check(propertyFilters) && Truth.check(select)) {
      sql.add(DefaultGroovyMethods.join(select, ", "));
    } else {
      sql.add("*");
    }
    sql.add("FROM");
    sql.add(db_table);
    if (Truth.check(where) && (
          !(where instanceof List) || (
            (where instanceof List) && Truth.check(((List) where).get(0))
          )
        )
    ) {
      sql.add("WHERE");
      sql.add(DefaultGroovyMethods.join((List) where, " AND "));
    }
    List<String> orderingToUse;
    // An explicit orderBy replaces the type's default ordering; the default must be non-null,
    // since its size is read.
    if (Truth.check(orderBy)) {
      orderingToUse = orderBy;
    } else {
      orderingToUse = type.getOrderBy();
    }
    final List<String> parsedOrderBy = new ArrayList<String>(orderingToUse.size());
    for (String f : orderingToUse) {
      String col_name = null;
      String order = null;
      // A leading "-" means descending, e.g. "-age" gives column "age" with DESC and "name" gives
      // "name" with ASC. Each name must be a field of the type, or MalformedConditionException is
      // thrown.
      if (f.startsWith("-")) {
        col_name = f.substring(1, f.length());
        order = "DESC";
      } else {
        col_name = f;
        order = "ASC";
      }
      if (!Truth.checkNotNull(type.getField(col_name))) {
        throw new MalformedConditionException(Messages.___2("PARSE_FAILED", f));
      }
      parsedOrderBy.add(Messages.___2("FIELD_AND_OPERATOR", col_name, order));
    }
    // ORDER BY is left out when no ordering was given.
    if (Truth.check(parsedOrderBy)) {
      sql.add("ORDER BY " + DefaultGroovyMethods.join(parsedOrderBy, ", "));
    }
    final List<?> results = ListFactory.create(
      DefaultGroovyMethods.join(sql, " "), params
    );
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(CLASS_NAME, METHOD_NAME, results);
    }
    return results;
  }

  /**
   * E.g. table "ORDERS" gives sequence "ORDERS_SQ"; getTriggerName gives "ORDERS_TR".
   */
  protected String getSequenceName(String tableName) {
    return tableName + SQ_SUFFIX;
  }

  protected String getTriggerName(String tableName) {
    return tableName + TR_SUFFIX;
  }

}
