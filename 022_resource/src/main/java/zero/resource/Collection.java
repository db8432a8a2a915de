/*
 * Collection is a lazily run query over the Members of one Type, and it holds its query state in
 * fields: filters, ordering, property selection, field mapping, and an offset and limit. The
 * filter, exclude, orderBy, limit and getAt methods each return a clone with changed state and
 * leave the receiver as it was. list() and size() turn that state into SQL through the shared
 * Database, run it on a Manager found by getData(), and cache the result on that instance. The
 * create, update and delete methods build INSERT, UPDATE and DELETE statements from message
 * templates and the Type's primary key field. After a write, create and update reload the row
 * through retrieve(). clone() copies the listed properties by calling each getter and then the
 * matching setter, and caches those methods in static maps.
 */
package zero.resource;

import static org.codehaus.groovy.runtime.DefaultGroovyMethods.join;
import static org.codehaus.groovy.runtime.DefaultGroovyMethods.newInstance;
import static org.codehaus.groovy.runtime.DefaultGroovyMethods.toList;
import static zero.resource.utils.Messages.__;
import static zero.resource.utils.Messages.___2;
import static zero.resource.utils.Truth.check;
import static zero.resource.utils.Truth.checkNotNull;

import com.ibm.pdq.runtime.data.handlers.ConstantRowHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.model.Feed;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.data.Manager;
import zero.data.handler.PagingResultHandler;
import zero.resource.backends.sql.Database;
import zero.resource.backends.sql.MemberRowHandler;
import zero.resource.exceptions.FieldCreationException;
import zero.resource.exceptions.MalformedConditionException;
import zero.resource.exceptions.MemberDoesNotExistException;
import zero.resource.exceptions.ValidationException;
import zero.resource.fields.Field;
import zero.resource.format.Atom;
import zero.resource.format.Json;
import zero.util.ListFactory;
import zero.util.MapFactory;

/**
 * Iterable collection of Members.
 */
public class Collection implements Iterable<Member>,Cloneable
{
  /**
   * Message key passed to LogHelper when list() serves its cached result; it goes to the logger's
   * bundle rather than being printed as is.
   */
  private static final String USING_CACHED_RESULTS = "USING_CACHED_RESULTS";
  private static final String ID = "id";
  /**
   * Filter key that in() uses: the property "id" followed by "__in", the "in" entry of
   * QUERY_TERMS.
   */
  private static final String ID__IN = "id__in";
  /**
   * Sort entry that latest() installs as the only ordering; per latest()'s contract, the first row
   * it yields is the most recently updated Member.
   */
  private static final String NEG_UPDATED = "-updated";
  /**
   * Name under which the Type is bound when a calculated field template is rendered, so templates
   * refer to it as type.
   */
  private static final String TYPE = "type";

  private static final java.lang.String CLASS_NAME = Collection.class.getCanonicalName();
  /**
   * The logger is bound to the zero.resource.messages bundle, so the keys passed to LogHelper and
   * the logger are resolved as localized messages.
   */
  private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.resource.messages");

  private static Database database = null;

  /**
   * The list of zero.resource.conditions.Condition query terms like equals and gte.
   * Each term is used as a property name_term.
   */
  private static final java.util.List<java.lang.String> QUERY_TERMS = ListFactory.create(
      "equals",
      "gt",
      "gte",
      "lt",
      "lte",
      "in",
      "contains",
      "endswith",
      "startswith",
      "on",
      "after",
      "before",
      "between",
      "year",
      "month",
      "day");

  /**
   * List of properties used by clone().
   */
  private static final java.util.List<java.lang.String> properties = ListFactory.create(
      "collectionName",
      "memberFilters",
      "orderBy",
      "distinct",
      "propertyFilters",
      "mappedFields",
      "start",
      "count");

  /**
   * Set by the first size() call and then returned on later calls to the same instance. It is not
   * in the clone property list, so every clone starts empty and queries again.
   */
  private Integer sizeCache = null;
  /**
   * Filled by the first successful list() and returned as the same list object afterwards. create,
   * update, delete and the setters leave it alone, so an instance that has been listed keeps its
   * old rows.
   */
  private List<Member> listCache = null;

  /**
   * Resolved from collectionName in the constructor. clone() runs the constructor again with
   * collectionName and does not copy type, so a Type set through setType() does not reach clones.
   */
  private Type type = null;
  private java.lang.String collectionName = null;
  /**
   * Starts as an empty Condition and is widened only through and(), so filter() and exclude()
   * never need to check for null.
   */
  private zero.resource.conditions.SqlProvider memberFilters = null;
  private java.util.List<java.lang.String> orderBy = null;
  private java.util.Map<java.lang.String,java.lang.String> mappedFields = null;
  private java.util.List<java.lang.String> propertyFilters = null;
  private int start = 0;
  /**
   * -1 means no limit. filter(), exclude() and in() accept only an unpaged collection, which is
   * start 0 with count -1.
   */
  private int count = -1;
  private java.lang.Boolean distinct = null;

  /**
   * Constructor for a Collection or a Member collection
   *
   * @param typeName The name of the Type for this Collection.
   */
  public Collection(java.lang.String typeName){
    final java.lang.String METHOD_NAME = "Collection";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,typeName);}

    this.collectionName = typeName;
    // The Type is looked up once here by name. Renaming through setCollectionName() later does not
    // repeat this lookup.
    this.type = TypeCollection.retrieve(collectionName);
    // The defaults below are fixed before any mixin runs, so the two-argument constructor can
    // overwrite any of them.
    this.memberFilters = new zero.resource.conditions.Condition();
    // Collections.emptyList and emptyMap are immutable, so callers must give a new list or map
    // through the setters rather than add to these.
    this.orderBy = java.util.Collections.emptyList();
    this.distinct = false;
    this.propertyFilters = java.util.Collections.emptyList();
    this.mappedFields = java.util.Collections.emptyMap();

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,this);}
  }

  /**
   * Constructor with properties to mix.
   *
   * @param typeName The name of the Type for this Collection.
   * @param properties Property values to mix into this Collection.
   */
  public Collection(java.lang.String typeName,java.util.Map<java.lang.String,java.lang.Object> properties){
    // Delegating first makes sure type and every default exist before mixin() overwrites selected
    // properties.
    this(typeName);

    final java.lang.String METHOD_NAME = "Collection";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,typeName);}

    // Each map key must name a bean property that has a setter, such as orderBy or start. An
    // unknown key ends in a RuntimeException wrapping the introspection failure.
    this.mixin(properties);

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,this);}
  }

  /**
   * Retrieve a CalculatedTypeField.
   */
  public java.lang.Object propertyMissing(java.lang.String name){
    // Groovy calls propertyMissing for a property that does not exist, so collection.someName
    // reaches this method and is answered from the Type's calculated type fields.
    final java.lang.String METHOD_NAME = "propertyMissing";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,name);}

    // The Type's calculated type fields map each name to template text. A name that is absent
    // yields null, which leads to the Groovy exception below.
    java.lang.String text = (java.lang.String)type.getCalculatedTypeFields().get(name);

    if(!checkNotNull(text)){
      // MissingPropertyException is the normal Groovy signal for an unknown property, so callers
      // see standard Groovy behavior.
      throw new groovy.lang.MissingPropertyException(name,this.getClass());
    }

    java.lang.String result = null;
    try
    {
      // The text is compiled and rendered on every access with no caching. The binding holds only
      // the Type, under "type", so a template such as ${type.typeName} can read only Type data.
      groovy.text.SimpleTemplateEngine template = new groovy.text.SimpleTemplateEngine();
      groovy.text.Template actualTemplate = template.createTemplate(text);
      java.util.Map<java.lang.String,java.lang.Object> classAsMap = MapFactory.create(TYPE,(java.lang.Object)type);
      groovy.lang.Writable output = actualTemplate.make(classAsMap);

      result = output.toString();
      return result;
    }
    catch(java.lang.Exception e){
      // Any compile or render failure is wrapped together with the field name, the type name and
      // the raw template text, so the bad template can be found.
      throw new FieldCreationException(___2("CALCULATED_FIELD_EXCEPTION",name,type.getTypeName(),text),e);
    }
    finally
    {
      // The logged result stays null when rendering failed, because result is assigned only after
      // toString succeeds.
      if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
    }
  }

  /**
   * Get the type.
   *
   * @return Type
   */
  public Type getType(){
    final java.lang.String METHOD_NAME = "getType";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.type;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.type);}
    }
  }

  public void setType(Type type){
    final java.lang.String METHOD_NAME = "setType";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,type);}

    this.type = type;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the collectionName field.
   *
   * @return The collectionName.
   */
  public java.lang.String getCollectionName(){
    final java.lang.String METHOD_NAME = "getCollectionName";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.collectionName;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.collectionName);}
    }
  }

  /**
   * Set the collectionName field.
   * @param collectionName The table name for this Collection.
   */
  public void setCollectionName(java.lang.String collectionName){
    final java.lang.String METHOD_NAME = "setCollectionName";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,collectionName);}

    // Only the name changes here. type keeps the Type of the old name, but any clone made
    // afterwards resolves its Type from this new name.
    this.collectionName = collectionName;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the memberFilters field.
   *
   * @return The memberFilters.
   */
  public zero.resource.conditions.SqlProvider getMemberFilters(){
    final java.lang.String METHOD_NAME = "getMemberFilters";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.memberFilters;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.memberFilters);}
    }
  }

  /**
   * Set the memberFilters field.
   *
   * @param memberFilters The MemberConditions associated with this Collection.
   */
  public void setMemberFilters(zero.resource.conditions.SqlProvider memberFilters){
    final java.lang.String METHOD_NAME = "setMemberFilters";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,memberFilters);}

    // This replaces the whole condition tree. listCache and sizeCache are not cleared, so an
    // instance that has already run list() or size() keeps the old answers.
    this.memberFilters = memberFilters;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the orderBy field.
   *
   * @return The orderBy.
   */
  public java.util.List<java.lang.String> getOrderBy(){
    final java.lang.String METHOD_NAME = "getOrderBy";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.orderBy;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.orderBy);}
    }
  }

  /**
   * Set the orderBy.
   *
   * @param orderBy List of term names to order by.
   */
  public void setOrderBy(java.util.List<java.lang.String> orderBy){
    final java.lang.String METHOD_NAME = "setOrderBy";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,orderBy);}

    // Replaces the sort list as given (null included). Like the other setters, it leaves any
    // cached list in place.
    this.orderBy = orderBy;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the mappedFields map.
   *
   * @return The mappedFields.
   */
  public java.util.Map<java.lang.String,java.lang.String> getMappedFields(){
    final java.lang.String METHOD_NAME = "getMappedFields";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.mappedFields;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.mappedFields);}
    }
  }

  /**
   * Set the mappedFields map.
   *
   * @param mappedFields The map of mapped field names
   */
  public void setMappedFields(java.util.Map<java.lang.String,java.lang.String> mappedFields){
    final java.lang.String METHOD_NAME = "setMappedFields";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,mappedFields);}

    // The map is stored as given and sent to Database.getSql by list(); size() does not use it.
    this.mappedFields = mappedFields;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the propertyFilters list.
   *
   * @return The propertyFilters.
   */
  public java.util.List<java.lang.String> getPropertyFilters(){
    final java.lang.String METHOD_NAME = "getPropertyFilters";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.propertyFilters;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.propertyFilters);}
    }
  }

  /**
   * Set the propertyFilters list.
   *
   * @param propertyFilters List of propertyFilters names.
   */
  public void setPropertyFilters(java.util.List<java.lang.String> propertyFilters){
    final java.lang.String METHOD_NAME = "setPropertyFilters";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,propertyFilters);}

    // Sent to getSql by list() only. The count query in size() ignores it.
    this.propertyFilters = propertyFilters;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the SQL start parameter.
   *
   * @return The starting index of the query result;
   */
  public int getStart(){
    final java.lang.String METHOD_NAME = "getStart";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.start;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.start);}
    }
  }

  /**
   * Set the SQL start parameter.
   *
   * @param start The starting index of the query result.
   */
  public void setStart(int start){
    final java.lang.String METHOD_NAME = "setStart";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,start);}

    // Changing start after size() or list() has run does not reset the caches. limit() avoids this
    // because it works on a fresh clone with empty caches.
    this.start = start;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the SQL count parameter.
   *
   * @return The number of records in the query result.
   */
  public int getCount(){
    final java.lang.String METHOD_NAME = "getCount";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.count;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.count);}
    }
  }

  /**
   * Set  the SQL count parameter.
   *
   * @param count The number of records in the query result.
   */
  public void setCount(int count){
    final java.lang.String METHOD_NAME = "setCount";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,count);}

    this.count = count;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Get the SQL distinct parameter
   *
   * @return distinct
   */
  public java.lang.Boolean getDistinct(){
    final java.lang.String METHOD_NAME = "getDistinct";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    try
    {
      return this.distinct;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,this.distinct);}
    }
  }

  /**
   * Set the SQL distinct parameter
   *
   * @param distinct The SQL distinct parameter
   */
  public void setDistinct(java.lang.Boolean distinct){
    final java.lang.String METHOD_NAME = "setDistinct";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,distinct);}

    // Stored and copied by clone(), but list() and size() do not pass it to the SQL builders.
    this.distinct = distinct;

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
  }

  /**
   * Set the start (offset) and count (limit) parameters.
   *
   * @param start  Index to begin retrieving records for the query.
   * @param count  Max number of records to retrieve.
   *
   * @return  Collection
   */
  public Collection limit(Integer start,Integer count){
    final java.lang.String METHOD_NAME = "limit";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,new java.lang.Object[]{start,count});}

    // start must be zero or more, and count must be -1 (no limit) or more. Null for either is
    // rejected before any unboxing.
    if(!checkNotNull(start) || !checkNotNull(count) || (start < 0) || (count < -1)){
      throw new RuntimeException(__("BAD_LIMIT_PARAMS"));
    }

    // The receiver stays unchanged. For example, limit(10, 5) returns a clone that reads 5 rows
    // beginning at offset 10, and its caches are empty.
    Collection clone = this.clone();
    clone.start = start;
    clone.count = count;

    Collection collection = (Collection)clone;
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,clone);}
    return collection;
  }

  /**
   * Works like limit(). Uses an IntRange to set the start and count parameters.
   *
   * @param k (IntRange) Range object with the inclusive start and end indexes.
   *
   * @return Collection
   *
   */
  public Collection getAt(java.lang.Object k){
    final java.lang.String METHOD_NAME = "getAt";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,k);}

    // Groovy maps the subscript collection[a..b] onto getAt, so only an IntRange is accepted here.
    if(!(k instanceof groovy.lang.IntRange)){
      throw new IllegalArgumentException(___2("BAD_LIMIT_RANGE",k));
    }

    groovy.lang.IntRange range = (groovy.lang.IntRange)k;

    // Negative bounds are rejected here, before limit() would reject a negative start itself.
    if((range.getFromInt() < 0) || (range.getToInt() < 0)){
      throw new IllegalArgumentException(___2("BAD_LIMIT_INDEX",range.getFromInt(),range.getToInt()));
    }

    // Both ends are inclusive, so count is to - from + 1. For example, [5..9] gives start 5 and
    // count 5, and [0..0] gives a single row.
    Collection result = this.limit(range.getFromInt(),(range.getToInt() - range.getFromInt()) + 1);
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
    return result;
  }

  /**
   * List the Member objects in the Collection
   *
   * @return The results of the query.
   */
  public List<Member> list(){
    final java.lang.String METHOD_NAME = "list";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    List<Member> results = null;

    if(checkNotNull(listCache)){
      // The cached list object itself is returned, so a caller who changes it also changes what
      // later list() and iterator() calls see.
      results = listCache;

      LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,USING_CACHED_RESULTS,results);

    }else{
      // getSql returns a pair: the SQL string at index 0 and the list of bind arguments at index
      // 1. start and count are not part of it.
      List<?> sql = this.getDatabase().getSql(type,this.memberFilters,this.propertyFilters,this.mappedFields,this.orderBy);
      if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_SQL",sql.toArray());}

      Manager data = getData();
      String s = (String)sql.get(0);
      java.util.List<java.lang.Object> args = (java.util.List<java.lang.Object>)sql.get(1);

      PagingResultHandler<Member> handler = null;
      Iterator<Member> rawResult = null;

      try
      {
        // The query and the reading of every row happen inside one transaction, which the finally
        // block always ends, even on failure.
        data.beginTransaction();

        // Because getSql does not receive start and count, this handler applies the offset and
        // limit while rows are read. MemberRowHandler turns each row into a Member of this Type.
        handler = new PagingResultHandler<Member>(this.start,this.count,new MemberRowHandler(this.type));

        rawResult = (Iterator<Member>)data.query(s,handler,args.toArray());

        results = new java.util.ArrayList<Member>();

        // The iterator is drained into a plain list before endTransaction runs, so callers never
        // iterate a live result.
        while(rawResult.hasNext()){
          Member row = rawResult.next();
          if(logger.isLoggable(Level.FINER)){LogHelper.log(logger,Level.FINER,CLASS_NAME,METHOD_NAME,"USING_MEMBER",row);}
          results.add(row);
        }

        // The cache is filled only after every row was read, so a failed query leaves listCache
        // null and the next call tries again.
        listCache = results;
      }
      catch(java.lang.Exception e){
        // Any failure in the transaction is rethrown with the SQL, the arguments and the manager.
        // A failure inside getSql happens before the try and is not wrapped.
        throw new DataRuntimeException(___2("LIST_ERROR",s,args,data),e);
      }
      finally
      {
        data.endTransaction();
      }
    }

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,results);}
    return results;
  }

  /**
   * List the Member objects in the Collection.
   *
   * @param filters Property filters to apply to the Collection (filter() method).
   *
   * @return List<Member> The results of the query.
   */
  public List<Member> list(java.util.Map<java.lang.String,java.lang.Object> filters){
    final java.lang.String METHOD_NAME = "list";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,filters);}

    // The query runs on a filtered clone, so this instance's cache is neither used nor filled. If
    // this collection is paged, filter() throws first.
    List<Member> results = filter(filters).list();
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,results);}
    return results;
  }

  /**
   * Apply a reverse filter() (a NOT filter) and return a Collection.
   *
   * @param filters Property filters to apply to the Collection (filter() method).
   *
   * @return Collection
   */
  public Collection exclude(java.util.Map<java.lang.String,java.lang.Object> filters){
    final java.lang.String METHOD_NAME = "exclude";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,filters);}

    // Conditions may be added only before paging, that is, with start 0 and count -1. This keeps a
    // filter from being applied after an offset or limit.
    if(!(this.start == 0) || !(this.count == -1)){
      throw new RuntimeException(__("EXCLUDE_FAILED"));
    }

    Collection clone = this.clone();

    if(check(filters)){
      // The new terms are wrapped in ConditionNot and ANDed onto the existing tree. For example,
      // filter(a:1).exclude(b:2) gives the filters AND NOT the b terms.
      clone.memberFilters = clone.memberFilters.and(new zero.resource.conditions.ConditionNot(new zero.resource.conditions.Condition(filters)));
    }

    Collection collection = (Collection)clone;
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,clone);}
    return collection;
  }

  /**
   * Sort by a list of fields.
   *
   * @param fields (List<String>) The fields to sort by, in order of sort precedence.
   *
   * @return Collection
   */
  public Collection orderBy(java.util.List<java.lang.String> fields){
    final java.lang.String METHOD_NAME = "orderBy";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,fields);}

    Collection clone = this.clone();
    // The given fields replace any earlier ordering rather than being added after it.
    clone.orderBy = fields;

    Collection collection = (Collection)clone;
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,clone);}
    return collection;
  }

  /**
   * Select Members from a collection.
   *
   * @param filters Filters to apply to the Collection.
   *
   * @return Collection
   */
  public Collection filter(java.util.Map<java.lang.String,java.lang.Object> filters){
    final java.lang.String METHOD_NAME = "filter";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,filters);}

    // Same rule as exclude(): filtering a paged collection is refused rather than mixing the limit
    // with new conditions.
    if(!((this.start == 0) && (this.count == -1))){
      throw new RuntimeException(__("FILTER_FAILED"));
    }

    Collection clone = this.clone();
    if(check(filters)){
      // Each call ANDs on to what was there before, so chained filter() calls only narrow the
      // result.
      clone.memberFilters = clone.memberFilters.and(new zero.resource.conditions.Condition(filters));
    }

    Collection collection = (Collection)clone;
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,clone);}
    return collection;
  }

  public Iterator<Member> iterator(){
    // Each for-each loop calls list(). The first loop runs the query, and later loops on the same
    // instance reuse listCache.
    return this.list().iterator();
  }

  public java.lang.Integer size(){
    final java.lang.String METHOD_NAME = "size";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    java.lang.Integer result;

    // The cached count is used only when it passes check. Otherwise the count query runs again.
    if(check(sizeCache)){
      result = sizeCache;
      LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_CACHED_COUNT",sizeCache);
    }else{
      LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"COUNT_QUERY");
      // The count SQL is built from the Type and memberFilters only. Ordering, propertyFilters and
      // mappedFields do not change it.
      java.util.List<?> sql = this.getDatabase().getCountSql(this.type,this.memberFilters);
      if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_SQL",sql.toArray());}

      String s = (String)sql.get(0);
      java.util.List<java.lang.Object> args = (java.util.List<java.lang.Object>)sql.get(1);

      Manager data = getData();
      // The first row's single column is read as an Integer, giving the total number of matching
      // rows before paging.
      result = (java.lang.Integer)data.queryFirst(s,(RowHandler)new ConstantRowHandler(java.lang.Integer.class),args.toArray());

      // The offset and limit are applied afterwards. For example, a total of 25 with start 10
      // leaves 15, and a count of 5 then gives 5. With start 30 the result drops to 0 and never
      // goes negative.
      if(!(this.start == 0)){
        result = (java.lang.Integer)java.lang.Math.max(0,result - start);
      }

      if(!(this.count == -1)){
        result = (java.lang.Integer)java.lang.Math.min(count,result);
      }

      this.sizeCache = result;
    }

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
    return result;
  }

  /**
   * Returns the Member with the most recent updated value.
   *
   * @return Member
   */
  public Member latest(){
    final java.lang.String METHOD_NAME = "latest";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    // A collection limited to zero rows cannot yield a latest Member and is refused here.
    if((this.count == 0) || (this.start == -1)){
      throw new RuntimeException(__("ORDERBY_FAILED"));
    }

    // The clone keeps this instance's filters and start, then takes one row under the "-updated"
    // ordering. With start 3, it returns the fourth row in that order, not the newest.
    Collection clone = this.clone();
    clone.count = 1;
    clone.orderBy = ListFactory.create(Collection.NEG_UPDATED);

    java.util.List<Member> results = clone.list();

    // An empty result throws rather than returning null, so callers must catch it when the
    // collection may be empty.
    if(results.size() != 1){
      throw new RuntimeException(__("BAD_RETURN_SIZE"));
    }

    Member result = (Member)results.get(0);
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
    return result;
  }

  /**
   * Returns a map of the ids specified of the Member instances in this collection.
   *
   * @param idList The list of ids.
   *
   * @return Map<int,Member>
   */
  public java.util.Map<java.lang.Integer,Member> in(java.util.List<java.lang.Integer> idList){
    final java.lang.String METHOD_NAME = "latest";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    // in() builds on filter(), so it carries the same rule that this collection must not be paged.
    if(!(this.start == 0) || !(this.count == -1)){
      throw new RuntimeException(__("IN_FAILED"));
    }

    java.util.Map<java.lang.Integer,Member> results;

    if(check(idList)){
      // A one-entry filter, id__in mapped to the id list, is run through list(filters) on a clone.
      java.util.Map<java.lang.String,java.lang.Object> kwargs = new java.util.LinkedHashMap<java.lang.String,java.lang.Object>(1);
      kwargs.put(Collection.ID__IN,idList);

      java.util.List<Member> in = this.list(kwargs);

      // The LinkedHashMap keeps the database row order. Keys are read from the property literally
      // named id, not from getIdFieldName(), and a repeated id keeps the last Member.
      results = new java.util.LinkedHashMap<java.lang.Integer,Member>(in.size());

      for(Member member:in){
        results.put((java.lang.Integer)member.getProperty(Collection.ID),member);
      }
    }else{
      // When the id list fails check, no query runs and an immutable empty map is returned.
      results = java.util.Collections.emptyMap();
    }

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,results);}
    return results;
  }

  /**
   * Create a Resource.
   *
   * @param member The Member to create.
   *
   * @return Member The newly created Member.
   */
  public Member create(Member member){
    final java.lang.String METHOD_NAME = "create";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,member);}

    // Validation runs first, and any errors are thrown as a ValidationException carrying the
    // message map. Nothing is written in that case.
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> errors = member.validate();

    if(check(errors)){
      ValidationException error = (ValidationException)new ValidationException();
      error.setMessages(errors);
      throw error;
    }

    java.lang.String id_field_name = this.getIdFieldName();
    java.util.Map<java.lang.String,java.lang.Object> field_values = new java.util.LinkedHashMap<java.lang.String,java.lang.Object>();

    // If the Member already holds a value for the primary key that passes check, every value is
    // inserted, the key included. Otherwise the key column is left out.
    if(check(member.propertyMissing(id_field_name))){
      field_values = member.getValues();
    }else{
      for(java.lang.Object fieldObj:member.getValues().keySet()){
        java.lang.String field_name = (java.lang.String)fieldObj;
        if(!field_name.equals(id_field_name)){
          field_values.put(field_name,member.getValues().get(field_name));
        }
      }
    }

    // Each value goes through its Field's preSave with true for creation, then through toSqlType.
    // Putting a new value for an existing key is not a structural change, so the loop over keySet
    // stays valid.
    for(java.lang.Object fieldObj:field_values.keySet()){
      java.lang.String field_name = (java.lang.String)fieldObj;
      Field field = member.getType().getField(field_name);

      java.lang.Object value = field.preSave(member,true);
      value = this.getDatabase().toSqlType(value);
      field_values.put(field_name,value);
    }

    // The column list and the value list come from the same LinkedHashMap, so column n always
    // lines up with placeholder n and argument n.
    java.lang.String columns = join((java.util.Collection<?>)field_values.keySet(),", ");
    java.lang.Object[] qs = new java.lang.Object[field_values.size()];
    // One placeholder per column. For example, three columns give "?,?,?", and the values are
    // bound rather than joined into the SQL.
    java.util.Arrays.fill(qs,"?");

    java.lang.String inserts = join(qs,",");
    java.lang.String sql = ___2("INSERT_SQL_TEMPLATE",type.getDbTable(),columns,inserts);
    java.util.List<java.lang.Object> args = toList(field_values.values());

    if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_SQL",new java.lang.Object[]{sql,args});}

    Manager data = getData();
    // The Manager returns the generated key for the id column as a Number, which is used to read
    // the new row back.
    java.lang.Number id = (java.lang.Number)data.insert(sql,Number.class,new java.lang.String[]{id_field_name},args.toArray());

    // The row is read back so the returned Member shows what the database stored, including
    // generated and converted values.
    member = this.retrieve(id);

    if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"INSERTED_MEMBER",member);}

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,member);}
    return member;
  }


  /**
   * Create a Resource.
   *
   * @param fields Property values to set for the new Member.
   *
   * @return Member The newly created Member.
   */
  public Member create(java.util.Map<java.lang.String,java.lang.Object> fields){
    final java.lang.String METHOD_NAME = "create";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,fields);}

    // The map is wrapped in a Member of this Type, so validation and preSave apply to it just as
    // they do for a Member passed in.
    Member member = new Member(this.type,fields);

    if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"MEMBER_CONVERTED",member);}

    Member createdMember = this.create(member);

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,createdMember);}
    return createdMember;
  }

  /**
   * Retrieve a Member using filters.
   *
   * @param filters Filters to apply to the Collection.
   *
   * @return Member
   */
  public Member retrieve(java.util.Map<java.lang.String,java.lang.Object> filters){
    final java.lang.String METHOD_NAME = "retrieve";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,filters);}

    // This goes through filter(), so calling retrieve on a paged collection throws before any
    // query runs.
    Collection clone = this.filter(filters);
    java.util.List<Member> member_list = clone.list();

    // Exactly one row must match. Zero rows gives MemberDoesNotExistException, and two or more
    // give MalformedConditionException.
    if(member_list.size() < 1){
      throw new MemberDoesNotExistException(___2("MEMBER_DOES_NOT_EXIST",this.collectionName,filters));
    }else if(member_list.size() > 1){
      throw new MalformedConditionException(___2("RETRIEVE_RETURNED_TOO_MUCH",this.collectionName,filters));
    }

    Member member = (Member)member_list.get(0);
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,member);}
    return member;
  }

  /**
   * Retrieve a Member using the ID property.
   *
   * @param id The ID of the Member to retrieve.
   *
   * @return Member
   */
  public Member retrieve(java.lang.Object id){
    final java.lang.String METHOD_NAME = "retrieve";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,id);}

    // The id becomes a one-entry filter keyed by the first primary key field. For example, id 7 on
    // a key named id gives the filter id equal to 7.
    java.util.Map<java.lang.String,java.lang.Object> args = MapFactory.create(this.getIdFieldName(),id);
    Member member = this.retrieve(args);

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,member);}
    return member;
  }

  /**
   * Update an existing Member. Setting a Field to null will null the database field.
   *
   * @param fields Property values to set on the Member.
   *
   * @return Member The updated Member.
   */
  public Member update(java.util.Map<java.lang.String,java.lang.Object> fields){
    final java.lang.String METHOD_NAME = "update";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,fields);}

    // The map must include the primary key value, because update(Member) reads it for the WHERE
    // clause.
    Member member = new Member(this.type,fields);

    if(logger.isLoggable(Level.FINER)){LogHelper.log(logger,Level.FINER,CLASS_NAME,METHOD_NAME,"MEMBER_CONVERTED",member);}

    Member updatedMember = this.update(member);

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,updatedMember);}
    return updatedMember;
  }

  /**
   * Update a Member.
   *
   * @param member A valid Member to update.
   *
   * @return Member The updated Member.
   */
  public Member update(Member member){
    final java.lang.String METHOD_NAME = "update";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,member);}

    // Validation comes before any SQL is built, so invalid data never reaches the database.
    java.util.Map<java.lang.String,java.util.List<java.lang.String>> errors = member.validate();

    if(check(errors)){
      ValidationException error = (ValidationException)new ValidationException();
      error.setMessages(errors);
      throw error;
    }

    java.lang.String id_field_name = this.getIdFieldName();
    java.util.Map<java.lang.String,java.lang.Object> field_values = new java.util.LinkedHashMap<java.lang.String,java.lang.Object>();

    // The primary key is kept out of the SET list and is only used to pick the row.
    for(java.lang.Object fieldObj:member.getValues().keySet()){
      java.lang.String field_name = (java.lang.String)fieldObj;
      if(!field_name.equals(id_field_name)){
        field_values.put(field_name,member.getValues().get(field_name));
      }
    }

    java.util.List<java.lang.String> update_elements = new java.util.ArrayList<java.lang.String>();
    for(java.lang.Object fieldObj:field_values.keySet()){
      java.lang.String field_name = (java.lang.String)fieldObj;
      update_elements.add(___2("UPDATE_FIELD_ELEMENT",field_name));

      Field field = member.getType().getField(field_name);
      // preSave is called with false, which marks an update, where create passes true. Its result
      // then goes through toSqlType like an inserted value.
      java.lang.Object value = field.preSave(member,false);
      value = this.getDatabase().toSqlType(value);
      field_values.put(field_name,value);
    }

    java.lang.String updates = join(update_elements,__("UPDATE_FIELD_JOINER"));
    java.lang.String sql = ___2("UPDATE_SQL_TEMPLATE",type.getDbTable(),updates,id_field_name);
    java.util.List<java.lang.Object> args = new java.util.ArrayList<java.lang.Object>();

    // The arguments are the SET values in order, then the id. UPDATE_SQL_TEMPLATE must therefore
    // put the id placeholder after the SET list.
    args.addAll(field_values.values());
    args.add(member.propertyMissing(id_field_name));

    if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_SQL",new java.lang.Object[]{sql,args});}

    Manager data = getData();
    java.lang.Integer affected_rows = (java.lang.Integer)data.update(sql,args.toArray());

    // An affected-row count that fails check, as when no row has this id, is reported as a missing
    // Member.
    if(!check(affected_rows)){
      throw new MemberDoesNotExistException(___2("MEMBER_NOT_UPDATED",member.toString()));
    }

    // The id value is cast to Integer here, so the key must be held as an Integer for the
    // read-back to succeed.
    member = this.retrieve((Integer)member.propertyMissing(id_field_name));

    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,member);}
    return member;
  }

  /**
   * Delete a Member.
   *
   * @param id The ID of the Member to delete.
   */
  public java.lang.Boolean delete(java.lang.Object id){
    final java.lang.String METHOD_NAME = "delete";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,id);}

    final java.lang.String id_field_name = this.getIdFieldName();
    // The statement is built from the table name and key column, and the id is bound as its only
    // argument.
    final java.lang.String sql = ___2("DELETE_SQL_TEMPLATE",type.getDbTable(),id_field_name);
    if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"USING_SQL",new java.lang.Object[]{sql,id});}

    java.util.List<java.lang.Object> args = ListFactory.create(id);
    java.lang.Integer affected_rows = (java.lang.Integer)this.getData().update(sql,args.toArray());

    // Failure throws rather than returning false, so a value that does come back is always true.
    if(!check(affected_rows)){
      throw new MemberDoesNotExistException(___2("MEMBER_NOT_DELETED",id.toString()));
    }

    java.lang.Boolean result = check(affected_rows);
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,result);}
    return result;
  }

  protected static Database getDatabase(){
    // This asks Database for its instance on every call and does not use the static database
    // field.
    return Database.getDatabase();
  }

  /**
   * Return true unless a test database connection is configured.
   *
   * @return Boolean
   */
  protected boolean isTransactionManagement(){
    // True when GlobalContext has no test connection configured.
    return !GlobalContext.zcontains("/config/test/db/connection");
  }

  public static Manager getData(){
    final java.lang.String METHOD_NAME = "getData";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    Manager manager;
    // A test connection set in configuration wins over everything else. It is wrapped in a new
    // Manager on each call and is never cached.
    Connection connection = (Connection)GlobalContext.zget("/config/test/db/connection");

    if(checkNotNull(connection)){
      manager = new Manager(connection);
      if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"Using test connection -> {0}",connection.hashCode());}

    }else{
      String dbKey = (String)GlobalContext.zget("/config/resource/dbKey");
      // Request-scoped keys are built from the configured dbKey. For example, a dbKey of main
      // gives /request/db/main/manager and /request/db/main/connection.
      String managerUri = String.format("/request/db/%s/manager",dbKey);
      Manager m;

      // An existing Manager for the request is reused first. Next, a request connection is
      // wrapped. Only when neither exists is a new Manager created from dbKey.
      if((m = (Manager)GlobalContext.zget(managerUri)) != null){
        manager = m;
        if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"Using Manager -> {0} found at -> {1}",new java.lang.Object[]{manager.hashCode(),managerUri});}

      }else{
        String connectionUri = String.format("/request/db/%s/connection",dbKey);

        if((connection = (Connection)GlobalContext.zget(connectionUri)) != null){
          manager = new Manager(connection);
          if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"Using Manager -> {0} with Connection -> {1} found at -> {2}",
              new java.lang.Object[]{manager.hashCode(),connection.hashCode(),connectionUri});}

        }else{
          manager = Manager.create(dbKey);
          if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"Created Manager -> {0}",manager.hashCode());}
        }
      }

      // This flag must be set whenever no test connection exists, because a null Boolean fails
      // when it is unboxed in the if below.
      Boolean shouldCache = (Boolean)GlobalContext.zget("/config/resource/cache-manager");

      if(shouldCache){
        // Caching stores the Manager under the request key, so later calls in the same request
        // find it at the first lookup.
        GlobalContext.zput(managerUri,manager);
        if(logger.isLoggable(Level.FINE)){LogHelper.log(logger,Level.FINE,CLASS_NAME,METHOD_NAME,"Manager -> {0} cached at -> {1}",new java.lang.Object[]{manager.hashCode(),managerUri});}
      }
    }

    Manager manager1 = manager;
    if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,manager);}
    return manager1;
  }

  /**
   * Set the properties in property_map on this Resource.
   *
   * @param property_map Properties to set on this Resource.
   */
  protected void mixin(java.util.Map<java.lang.String,java.lang.Object> property_map){
    final java.lang.String METHOD_NAME = "mixin_hash";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,property_map);}

    try
    {
      // Entries are applied in map order, each through its bean setter. An entry that overlaps an
      // earlier one, such as a later start after limit, overwrites it.
      for(java.lang.Object objO:property_map.entrySet()){
        java.util.Map.Entry<String,java.lang.Object> entry = (java.util.Map.Entry<String,java.lang.Object>)objO;
        this.setPropertyValue(entry.getKey(),this,entry.getValue());
      }

    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
    }
  }

  /**
   * Create a copy of this Collection by copying its properties through reflection.
   *
   * @return Collection
   */
  public Collection clone(){
    final java.lang.String METHOD_NAME = "clone";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    Collection clone = null;

    try
    {
      // Creating the copy from getClass() keeps subclasses as their own class. Their constructor
      // must accept a single String, and it runs again here, which resolves type from the name.
      clone = (Collection)newInstance(this.getClass(),new java.lang.Object[]{this.collectionName});

      // Each listed property is read from this instance and written to the clone. The clone shares
      // the same list, map and condition objects, and its caches stay empty.
      for(java.lang.Object property:this.properties){
        this.setPropertyValue((String)property,(Collection)clone);
      }

      return clone;
    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME,clone);}
    }
  }

  /**
   * Set a property value directly.
   *
   * @param property The name of the property to set.
   * @param object The object on which to set the property.
   * @param value The property value to set on property.
   */
  private void setPropertyValue(java.lang.String property,Collection object,java.lang.Object value){
    final java.lang.String METHOD_NAME = "setPropertyValue";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,new java.lang.Object[]{property,object,value});}

    try
    {
      // The write cache is read here but only the two-argument overload fills it. A miss here
      // builds a PropertyDescriptor on every call.
      Method writeMethod = (Method)writeMethods.get(property);

      if(!checkNotNull(writeMethod)){
        // PropertyDescriptor needs a getter and a setter for the name. If either is missing it
        // throws IntrospectionException, which is wrapped below.
        PropertyDescriptor descriptor = new PropertyDescriptor(property,object.getClass());
        writeMethod = descriptor.getWriteMethod();
      }

      writeMethod.invoke(object,value);

    }catch(java.lang.IllegalArgumentException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.SecurityException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.IllegalAccessException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.beans.IntrospectionException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.reflect.InvocationTargetException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
    }
  }

  /**
   * A cache of property read methods for reflection.
   */
  private static java.util.Map<String,Method> readMethods = new java.util.LinkedHashMap<String,Method>(10);

  /**
   * A cache of property write methods for reflection.
   */
  private static java.util.Map<String,Method> writeMethods = new java.util.LinkedHashMap<String,Method>(10);

  /**
   * Copy a property value from this Collection to object by reflection.
   *
   * @param property The name of the property to copy.
   * @param object The object to copy the property value to.
   */
  private void setPropertyValue(java.lang.String property,Collection object){
    final java.lang.String METHOD_NAME = "setPropertyValue";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,new java.lang.Object[]{property,object});}

    java.lang.Object value;

    try
    {
      // The static cache is keyed by property name alone and shared by every instance and
      // subclass. The first class to fill an entry decides which Method is stored.
      Method readMethod = (Method)readMethods.get(property);

      if(!checkNotNull(readMethod)){
        // The descriptor comes from the target's class, while the getter is invoked on this.
        // clone() makes the target from getClass(), so both are the same class.
        PropertyDescriptor descriptor = new PropertyDescriptor(property,object.getClass());
        readMethod = descriptor.getReadMethod();
        readMethods.put(property,readMethod);
      }

      // Reading always finishes before the write part begins, so a read failure reports only the
      // property name.
      value = readMethod.invoke(this);

    }catch(java.beans.IntrospectionException e){
      throw new RuntimeException(___2("REFLECTION_READ_ERROR",property),e);

    }catch(java.lang.IllegalArgumentException e){
      throw new RuntimeException(___2("REFLECTION_READ_ERROR",property),e);

    }catch(java.lang.IllegalAccessException e){
      throw new RuntimeException(___2("REFLECTION_READ_ERROR",property),e);

    }catch(java.lang.reflect.InvocationTargetException e){
      throw new RuntimeException(___2("REFLECTION_READ_ERROR",property),e);

    }

    try
    {
      Method writeMethod = (Method)writeMethods.get(property);

      if(!checkNotNull(writeMethod)){
        PropertyDescriptor descriptor = new PropertyDescriptor(property,object.getClass());
        writeMethod = descriptor.getWriteMethod();
        // The found setter is cached, so later clones and mixins skip introspection for this
        // property.
        writeMethods.put(property,writeMethod);
      }

      writeMethod.invoke(object,value);

    }catch(java.lang.IllegalArgumentException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.SecurityException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.IllegalAccessException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.beans.IntrospectionException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }catch(java.lang.reflect.InvocationTargetException e){
      throw new RuntimeException(___2("REFLECTION_WRITE_ERROR",property,value),e);

    }
    finally
    {
      if(logger.isLoggable(Level.FINER)){logger.exiting(CLASS_NAME,METHOD_NAME);}
    }
  }

  /**
   * Retrieve the first primary_key field
   *
   * @return String The field name.
   */
  public java.lang.String getIdFieldName(){
    final java.lang.String METHOD_NAME = "getIdFieldName";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    java.lang.String name = null;

    // Fields are scanned in the iteration order of the Type's field map, and the first one with
    // primary_key set wins. If none has it, null is returned and used as the key column.
    for(java.lang.Object fieldObj:type.getFields().keySet()){
      Field field = (Field)type.getField((java.lang.String)fieldObj);

      if(field.primary_key){
        name = field.name;
        break;
      }
    }

    java.lang.String s = name;
    logger.exiting(CLASS_NAME,METHOD_NAME,name);
    return s;
  }

  /**
   * Retrieve the first primary_key field.
   *
   * @return field The ID field.
   */
  public Field getIdField(){
    final java.lang.String METHOD_NAME = "getIdField";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    java.lang.String id_field_name = this.getIdFieldName();
    // The lookup uses the name from getIdFieldName(), so the same first-primary-key rule applies.
    Field field = (Field)type.getField(id_field_name);

    Field field1 = field;
    logger.exiting(CLASS_NAME,METHOD_NAME,field);
    return field1;
  }

  public java.lang.Object tagData(){
    final java.lang.String METHOD_NAME = "tagData";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME);}

    // Returns this Collection itself, not a copy or a materialized list.
    java.lang.Object tagData = this;

    logger.exiting(CLASS_NAME,METHOD_NAME,tagData);
    return tagData;
  }

  /**
   * Convert a Collection to a JSON array.
   *
   * @param collection The Collection to convert.
   *
   * @return List<Map<String,Object>
   */
  public static java.util.List<java.util.Map<java.lang.String,java.lang.Object>> toJson(java.util.List<Member> collection){
    final java.lang.String METHOD_NAME = "toJson";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,collection);}

    // Takes a list of Members, so a Collection must be listed before conversion. The array is
    // built by Json.collectionToJsonArray.
    java.util.List<java.util.Map<java.lang.String,java.lang.Object>> maps = Json.collectionToJsonArray(collection);
    java.util.List<java.util.Map<java.lang.String,java.lang.Object>> list = maps;

    logger.exiting(CLASS_NAME,METHOD_NAME,maps);
    return list;
  }

  /**
   * Convert a Collection to an Atom feed.
   *
   * @param data The Members to convert to an Atom Feed.
   * @param collection The original Collection (before being iterated).
   *
   * @return Feed
   */
  public static org.apache.abdera.model.Feed toAtom(java.util.List<Member> data,Collection collection){
    final java.lang.String METHOD_NAME = "toAtom";
    if(logger.isLoggable(Level.FINER)){logger.entering(CLASS_NAME,METHOD_NAME,data);}

    // Both the listed Members and the unlisted Collection are passed to Atom.collectionToAtomFeed,
    // which builds the Feed from them.
    Feed feed = (Feed)Atom.collectionToAtomFeed(data,collection);

    Feed feed1 = feed;
    logger.exiting(CLASS_NAME,METHOD_NAME,feed);
    return feed1;
  }
}
