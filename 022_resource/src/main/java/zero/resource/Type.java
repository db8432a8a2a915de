package zero.resource;

import groovy.lang.MissingPropertyException;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Entry;

import zero.resource.conditions.Condition;
import zero.resource.conditions.ConditionOperator;
import zero.resource.conditions.SqlProvider;
import zero.resource.fields.AutoField;
import zero.resource.fields.DateTimeField;
import zero.resource.fields.Field;
import zero.resource.format.Atom;
import zero.resource.format.Json;
import zero.resource.utils.JsonToType;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;
import zero.util.ListFactory;
import zero.util.MapFactory;

/**
 * Type class, the definition of a "type" of Member.
 */

public class Type implements Iterable<Member>, Cloneable {

    /**
     * Key of the primary-key field that finalizeType adds; it is also the first entry of
     * meta_fields.
     */
    private static final String ID = "id";
    private static final String RIGHT = ")";
    private static final String RIGHT_PARA = ") ";
    private static final String LEFT_PARA = " (";
    private static final String AT = "@";
    private static final String MEMBER_FILTERS = "member_filters";
    private static final String ORDER_BY = "orderBy";
    private static final String AUTO_UPDATE = "auto_update";
    private static final String UPDATED = "updated";
    private static final String CLASS_NAME = Type.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");
    /**
     * Names of the two fields that finalizeType always adds. The list is shared by every Type, so
     * a change made through getMetaFields is seen everywhere.
     */
    private static List<String> meta_fields = ListFactory.create(new String[] {ID, UPDATED});
    
    /**
     * LinkedHashMap keeps fields in the order they were put. That order decides which primary_key
     * field getIdField finds first, which match the case-insensitive part of getField picks, and
     * the order of toString.
     */
    private Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private String typeName = null; 
    /**
     * Both calculated maps and collections keep insertion order for the same reason as fields.
     */
    private Map<String, String> calculatedFields = new LinkedHashMap<String, String>();
    private Map<String, String> calculatedTypeFields = new LinkedHashMap<String, String>();
    /**
     * Maps a collection name to its config. Only the keys orderBy and member_filters are read
     * here, by propertyMissing.
     */
    private Map<String, Map<String, ?>> collections = new LinkedHashMap<String, Map<String, ?>>();
    /**
     * The empty default list is immutable, so adding to getOrderBy() fails until setOrderBy gives
     * a list that can change.
     */
    private List<String> orderBy = Collections.emptyList();
    private String dbTable = null;


/**
 * @return the meta_fields
 */
    public static List<String> getMetaFields() {
        // This hands back the shared list itself, not a copy.
        return meta_fields;
    }

/**
 * Finish the Type definition, adding the id and updated fields
 */ 
    public void finalizeType()
    {
        // Puts id and updated last in field order when they are new. A field already stored under
        // either name keeps its place but is replaced, so calling this twice leaves one of each,
        // not two.
        final String METHOD_NAME = "finalizeType";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // The id field is marked primary_key, so getIdField can find it once this has run.
        Map<String, Object> auto_args = MapFactory.create(new Object[] { "name",
                                                            ID, "primary_key", Boolean.TRUE });
        fields.put(ID, new AutoField(auto_args));
        // auto_update is passed as true to the updated field.
        Map<String, Object> updated_args = MapFactory.create(new Object[] { "name",
                                                            UPDATED, AUTO_UPDATE, Boolean.TRUE });
        fields.put(UPDATED, new DateTimeField(updated_args));
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Handle use of names of defined collections, to use to generate a Collection
 * @return definition of Collection
 */
    public Object propertyMissing(String name)
    {
        // Groovy calls this when a property is not found, so type.someName gives a new Collection
        // for a named entry of collections. A name with no entry, or one whose config fails
        // Truth.checkNotNull, throws MissingPropertyException, which is what Groovy expects for a
        // property it can't resolve.
        final String METHOD_NAME = "propertyMissing";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, name );
        }
        Collection collection = null;
        try
        {
            if (Truth.checkNotNull(collections.get(name)))
            {
                // Every call builds a new Collection, so changes made to one result don't reach
                // later ones.
                Map<String, ?> config = collections.get(name);
                collection = new Collection(typeName);
                @SuppressWarnings("unchecked")
                List<String> ordering = (Truth.check(config.get(ORDER_BY)) ? (List<String>) config.get(ORDER_BY) : new ArrayList<String>());
                collection.setOrderBy(ordering);
                // member_filters may be a Map, which is turned into a Condition, or a ready-made
                // Condition or ConditionOperator. A value of any other kind is dropped without
                // notice and the collection has no filter.
                Object memberFilters = config.get(MEMBER_FILTERS);
                if (Truth.check(memberFilters))
                {
                    if (memberFilters instanceof Map)
                    {
                       @SuppressWarnings("unchecked")
                       Condition ch = new Condition((Map<String, Object>) memberFilters);
                       collection.setMemberFilters(ch);
                    }
                    else if (memberFilters instanceof Condition || memberFilters instanceof ConditionOperator)
                    {
                        collection.setMemberFilters((SqlProvider) memberFilters);
                    }
                }
            }
            else
            {
                throw new MissingPropertyException(name, this.getClass());
            }
            // It returns only when a collection was built; the else branch has already thrown.
            return collection;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, collection);
            }
        }
    }


/**
 * Limit the number of results returned, by index and count of returned members in the collection
 * @param start, offset from beginning of the result set
 * @param count, number of rows to return  
 * @return Collection, subset of Members
 */
    public Collection limit(Integer start, Integer count)
    {
        // This and the other query methods up to delete each build a new Collection over typeName
        // and pass the call on. None of them keep state on the Type, so one call's limit, filter
        // or ordering never reaches another.
        final String METHOD_NAME = "limit";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { start, count} );
        }
        // start is the offset and count the number of rows, so limit(10, 5) asks for at most five
        // members from the eleventh onward.
        Collection result = new Collection(typeName).limit(start, count);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Retrieve Member from collection, by index 
 * @param k, index of Member to return
 * @return Collection
 */
    public Collection getAt(Object k)
    {
        final String METHOD_NAME = "getAt";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, k );
        }
        // The result is declared as a Collection, not a Member, so it is whatever Collection.getAt
        // gives for k.
        Collection result = new Collection(typeName).getAt(k);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Return List of members that meet the base filters, ordering, and no limit
 * @return List of members
 */
    public List<Member> list()
    {
        final String METHOD_NAME = "list";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        List<Member> result = new Collection(typeName).list();
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Return List of members that meet the base filters, plus any given in kwargs, ordering, and no limit
 * @param kwargs, map of fields to filter the member query against 
 * @return List of members
 */
    public List<Member> list(Map<String, Object> kwargs)
    {
        final String METHOD_NAME = "list";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }
        List<Member> result = new Collection(typeName).list(kwargs);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Return Collection of members that meet the base filters, plus any given in kwargs, ordering, and no limit
 * @param kwargs, map of fields to filter the member query against 
 * @return Collection of members
 */
    public Collection filter(Map<String, Object> kwargs)
    {
        final String METHOD_NAME = "filter";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }
        Collection result = new Collection(typeName).filter(kwargs);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Order collection by List of fields
 * @param fieldNames, List of field names to order by
 * @return Collection of members
 */
    public Collection orderBy(List<String> fieldNames)
    {
        final String METHOD_NAME = "orderBy";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, fieldNames);
        }
        Collection result = new Collection(typeName).orderBy(fieldNames);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Iterator over a collection
 * @return Iterator over members in query result
 */
    public Iterator<Member> iterator()
    {
        final String METHOD_NAME = "iterator";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        Iterator<Member> result = new Collection(typeName).iterator();
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Return the members whose primary keys are in inList 
 * @param inList List of primary keys of requested members
 * @return Map keyed by primary key of members from query which have keys in the requested list
 */
    public Map<Integer, Member> in(List<Integer> inList)
    {
        final String METHOD_NAME = "in";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, inList);
        }
        // Keys in the result are primary-key values. Ids in inList with no member are simply
        // absent from the map.
        Map<Integer, Member> result = new Collection(typeName).in(inList);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Exclude members matching kwargs from results 
 * @param kwargs - Map of members to filter by
 * @return Collection - results from query in ordering requested
 */
    public Collection exclude(Map<String, Object> kwargs)
    {
        final String METHOD_NAME = "exclude";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }
        Collection result = new Collection(typeName).exclude(kwargs);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Size of the result of the query 
 * @return Integer number of members in the Collection
 */
    public Integer size()
    {
        final String METHOD_NAME = "size";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // Each call runs a fresh Collection, so two calls can give different counts if the data
        // changes between them.
        Integer result = new Collection(typeName).size();
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Create a Member from a Map
 * @param member Map of values
 * @return Member, with id, and with updates field if available
 */
    public Member create(Map<String, Object> member)
    {
        final String METHOD_NAME = "create";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }
        Member result = new Collection(typeName).create(member);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Create a Member from a Member
 * @param member Member
 * @return member, with id, and with updates field if available
 */
    public Member create(Member member)
    {
        final String METHOD_NAME = "create";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }
        Member result = new Collection(typeName).create(member);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Retrieve a Member based on filters in a Map 
 * @param kwargs, map of fields to filter in query
 * @return Member from query
 */
    public Member retrieve(Map<String, Object> kwargs)
    {
        final String METHOD_NAME = "retrieve";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }
        Member result = new Collection(typeName).retrieve(kwargs);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Retrieve Member from database by one-parameter primary key value 
 * @param id, value of id of requested member  
 * @return Member - the member retrieved or null
 */
    public Member retrieve(Object id)
    {
        final String METHOD_NAME = "retrieve";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, id);
        }
        Member result = new Collection(typeName).retrieve(id);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Update Member in database by one-parameter primary key value 
 * @param kwargs, Map with member parameters, must include id field for primary key lookup
 * @return Member - the member updated or null
 */
    public Member update(Map<String, Object> kwargs)
    {
        final String METHOD_NAME = "update";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, kwargs);
        }
        Member result = new Collection(typeName).update(kwargs);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Update Member in first collection by id field of Member passed
 * @param member Member instance of parameters to update, must include id field for primary key lookup 
 * @return Member, member updated to database 
 */
    public Member update(Member member)
    {
        final String METHOD_NAME = "update";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, member);
        }
        Member result = new Collection(typeName).update(member);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }


/**
 * Delete Member in first collection by id field 
 * @param id - Object, value of primary key of Member to delete 
 * @return Boolean true if member deleted successfully 
 */
    public Boolean delete(Object id)
    {
        final String METHOD_NAME = "delete";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, id);
        }
        Boolean result = new Collection(typeName).delete(id);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Get the Field flagged primary_key in list of fields
 * @return Field flagged primary_key
 */

    public Field getIdField()
    {
        // The first field with primary_key set, in insertion order, is returned. If none has it, a
        // RuntimeException with the PRIMARY_KEY_ERROR message is thrown, which happens for example
        // before finalizeType has run.
        final String METHOD_NAME = "getIdField";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        Field result = null;
        try
        {        
            // On the early return, the finally block still logs the field that was found.
            for (String field_name : fields.keySet())
            {
                Field field = fields.get(field_name);
                if (field.primary_key)
                {
                    result = field;
                    return result;
                }
            }
            throw new RuntimeException(Messages.__("PRIMARY_KEY_ERROR"));
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
            }
        }
    }


/**
 * Return the field that matches requested field name
 * @param name of field requested 
 * @return Field, the schema control field with the requested name 
 */
    public Field getField(String name)
    {
        final String METHOD_NAME = "getField";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, name);
        }
        // An exact match wins. Only on a miss, or when the stored value fails Truth.checkNotNull,
        // are names compared after toLowerCase, and the first match in insertion order is used. A
        // null name with no exact match throws NullPointerException at name.toLowerCase(). No
        // match at all returns null.
        Field result = fields.get(name);
        if (!Truth.checkNotNull(result)) // if lookup to fields fails, try insensitive search
        {
            for (String field_name : fields.keySet())
            {
                if (field_name.toLowerCase().equals(name.toLowerCase()))
                {
                    result = fields.get(field_name);
                    break;
                }
            }
        }
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Convert JSON object into member instance
 * @param jsonObject Map from jsonSlurper.
 * @return Member
 */
    public Member fromJson(Map<String, Object> jsonObject)
    {
        final String METHOD_NAME = "fromJson";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, jsonObject);
        }
        // Conversion is left to Json, with this Type passed as the schema.
        Member result = Json.jsonObjectToMember(jsonObject, this);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * Convert Atom object into member instance
 * @param entry Atom object from an Atom feed.
 * @return Member
 */
    public Member fromAtom(Entry entry)
    {
        final String METHOD_NAME = "fromAtom";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, entry);
        }
        // Conversion is left to Atom, with this Type passed as the schema.
        Member result = Atom.atomEntryToMember(entry, this);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result );
        }
        return result;
    }

/**
 * toString of schema
 * @return String
 */
    @Override
    public String toString()
    {
        final String METHOD_NAME = "toString";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // The output looks like "zero.resource.Type@123 (f1) (f2) )". The closing ")" is added
        // even when there are no fields.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append(AT);
        buffer.append(hashCode());
        for (String field_name : fields.keySet())
        {
            buffer.append(LEFT_PARA);
            buffer.append(fields.get(field_name));
            buffer.append(RIGHT_PARA);
        }
        buffer.append(RIGHT);
        String result = buffer.toString();
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Clone of Type 
 * @return Type
*/
    @Override
    public Type clone()
    {
        final String METHOD_NAME = "clone";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        // A shallow copy: the clone shares the same fields, collections, calculated maps and
        // orderBy objects. A change to any of them through one Type shows in the other. Only
        // reassigning a field through a setter splits them.
        Type m = new Type();
        m.typeName = typeName; 
        m.collections = collections;
        m.fields = fields;
        m.calculatedFields = calculatedFields;
        m.calculatedTypeFields = calculatedTypeFields;
        m.orderBy = orderBy;
        m.dbTable = dbTable;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, m);
        }
        return m;
    }

/**
 * Returns the Map of fields, name, to Field
 * @return Map, name of field to field
 */
    public Map<String,Field> getFields()
    {
        final String METHOD_NAME = "getFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            // The live map is returned, so callers can add or remove fields directly, and the
            // order that getIdField and getField depend on changes with it.
            return fields;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, fields);
            }
        }
    }

/**
 * Setter for fields
 * @param fields Map of name to field definition
 * @return void
 */
    public void setFields(Map<String,Field> fields)
    {
        final String METHOD_NAME = "setFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, fields);
        }
        // The map given is stored as is and not copied, and null is accepted. A null map makes
        // getIdField, getField, toString and finalizeType throw NullPointerException.
        this.fields = fields;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Name of type defined in collections and resource schema
 * @return String, name of Type
 */
    public String getTypeName()
    {
        final String METHOD_NAME = "getTypeName";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            return typeName;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, typeName);
            }
        }
    }

/**
 * Set Type name
 * @param type_name of Type 
 * @return void
 */
    public void setTypeName(String type_name)
    {
        final String METHOD_NAME = "setTypeName";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, type_name);
        }
        this.typeName = type_name;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Calculated data fields from schema
 * @return Map get calculated fields
        */
    public Map<String, String> getCalculatedFields()
    {
        final String METHOD_NAME = "getCalculatedFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            // These return the live maps, not copies.
            return calculatedFields;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, calculatedFields);
            }
        }
    }

/**
 * Set calculated fields
 * @param calculated_fields of Type 
 * @return void
 */
    public void setCalculatedFields(Map<String, String> calculated_fields)
    {
        final String METHOD_NAME = "setCalculatedFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, calculated_fields);
        }
        // Stored as is and not copied. The same holds for the other setters below.
        this.calculatedFields = calculated_fields;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Calculated type level field from schema
 * @return Map get calculatedTypeFields fields
        */
    public Map<String, String> getCalculatedTypeFields()
    {
        final String METHOD_NAME = "getCalculatedTypeFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            return calculatedTypeFields;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, calculatedTypeFields);
            }
        }
    }

/**
 * Set calculated type field
 * @param calculated_type_fields of Type 
 * @return void
 */
    public void setCalculatedTypeFields(Map<String, String> calculated_type_fields)
    {
        final String METHOD_NAME = "setCalculatedTypeFields";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, calculated_type_fields);
        }
        this.calculatedTypeFields = calculated_type_fields;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Collections
 * @return Map get collections
        */
    public Map<String, Map<String, ?>> getCollections()
    {
        final String METHOD_NAME = "getCollections";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            return collections;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, collections);
            }
        }
    }

/**
 * Set sub-collections based on Type
 * @param collections of Type 
 * @return void
 */
    public void setCollections(Map<String, Map<String, ?>> collections)
    {
        final String METHOD_NAME = "setCollections";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, collections);
        }
        // Replacing collections changes which names propertyMissing will resolve.
        this.collections = collections;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Ordering applied to this collection
 * @return List field list of ordering.
        */
    public List<String> getOrderBy()
    {
        final String METHOD_NAME = "getOrderBy";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            return orderBy;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, orderBy);
            }
        }
    }

/**
 * Set orderBy
 * @param orderBy of Type or collection
 * @return void
 */
    public void setOrderBy(List<String> orderBy)
    {
        final String METHOD_NAME = "setOrderBy";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, orderBy);
        }
        // This is the Type-level ordering. The query methods here build their Collection from
        // typeName only, so they don't read it.
        this.orderBy = orderBy;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Database table for this collection
 * @return String, name of dbTable.
        */
    public String getDbTable()
    {
        final String METHOD_NAME = "getDbTable";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME);
        }
        try
        {
            return dbTable;
        }
        finally
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(CLASS_NAME, METHOD_NAME, dbTable);
            }
        }
    }

/**
 * Set dbTable for type or collection
 * @param dbTable, name of dbTable for type or collection
 * @return void
 */
    public void setDbTable(String dbTable)
    {
        final String METHOD_NAME = "setDbTable";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, dbTable);
        }
        this.dbTable = dbTable;
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
    }

/**
 * Build type from JSON formatted file
 * @param typeName, name for the Type
 * @param file, JSON formatted file.
 * @return Type
 */
    public static Type fromJson(String typeName, File file)
    {
        // This and the other static fromJson methods leave parsing to JsonToType.buildType. Only
        // the source is logged on entry, not typeName.
        final String METHOD_NAME = "fromJson";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, file);
        }
        Type result = JsonToType.buildType(typeName, file);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Build type from JSON formatted InputStream
 * @param typeName, name for the Type
 * @param input, InputStream containing JSON formatted Text
 * @return Type
 */
    public static Type fromJson(String typeName, InputStream input)
    {
        final String METHOD_NAME = "fromJson";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, input);
        }
        Type result = JsonToType.buildType(typeName, input);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Build type from JSON formatted Reader
 * @param typeName, name for the Type
 * @param reader, Reader containing JSON formatted Text
 * @return Type
 */
    public static Type fromJson(String typeName, Reader reader)
    {
        final String METHOD_NAME = "fromJson";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, reader);
        }
        Type result = JsonToType.buildType(typeName, reader);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

/**
 * Build type from JSON formatted text
 * @param typeName, name for the Type
 * @param json, JSON formatted text.
 * @return Type
 */
    public static Type fromJson(String typeName, String json)
    {
        final String METHOD_NAME = "fromJson";
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(CLASS_NAME, METHOD_NAME, json);
        }
        Type result = JsonToType.buildType(typeName, json);
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }

}
