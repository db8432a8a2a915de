package zero.core.context.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Maps value classes to handlers. The first entry whose class is assignable from the value's class
 * wins, so list order decides precedence.
 */
public class TypeRegistry
{
	private static final String CLASS_NAME = TypeRegistry.class.getCanonicalName();

	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	List<HandlerPair> _handlerList;
	/**
	 * Null has no class to match against, so it gets a dedicated handler outside the list.
	 */
	TypeHandler<?> _nullTypeHandler = new NullTypeHandler();

	public TypeRegistry()
	{
		_handlerList = new ArrayList<>();

		// Defaults are added last so configured handlers come first.
		addDefaultHandlers();
	}

	public void initializeHandlerRegistry(Context context)
	{
		// The config entry maps a value class name to a handler class name.
		Map<String, String> typeHandlers = (Map<String, String>)context.getZoneHandler("config").get("typeHandlers");
		// Rebuilt from scratch so the defaults stay after the custom entries.
		_handlerList = new ArrayList<>();

		updateHandlerRegistry(typeHandlers);

		addDefaultHandlers();
	}

	protected void updateHandlerRegistry(Map<String, String> typeHandlers)
	{
		if (typeHandlers != null)
		{
			// process all custom type handler entries in the config.
			// entry must be a string
			// string represents class instance declare implements TypeHandler<Type>
			// Type is the type we are providing custom handling for
			// note that the key is the name of that class
			for (Map.Entry<String, String> handlerEntry : typeHandlers.entrySet())
			{
				try
				{
					HandlerPair hp = getHandlerPair(handlerEntry.getKey(), handlerEntry.getValue());

					// Pairs compare by class and handler name, so rescans skip entries already
					// present.
					if (!_handlerList.contains(hp))
					{
						if (logger.isLoggable(Level.FINE))
							logger.fine("Adding new Handler: " + hp);

						_handlerList.add(hp);
					}
				}
				// if the class is not on the class path, then ignore it this time around.
				// it may get added later.
				catch (RuntimeException e)
				{
					// Only a value class missing from the class path is skipped, and it is retried
					// on a later rescan. Other failures propagate.
					if (e.getCause() instanceof ClassNotFoundException)
						continue;

					throw e;
				}
			}
		}
	}

	private void addDefaultHandlers()
	{
		// add list, map and object handlers as the last defaults.
		_handlerList.add(getHandlerPair(List.class.getName(), ListTypeHandler.class.getName()));
		_handlerList.add(getHandlerPair(Map.class.getName(), MapTypeHandler.class.getName()));
		// Object matches every non-null value, so this entry must stay last.
		_handlerList.add(getHandlerPair(Object.class.getName(), ObjectTypeHandler.class.getName()));
	}

	protected TypeHandler<?> findTypeHandler(Class<?> clazz)
	{
		TypeHandler<?> th = null;

		for (HandlerPair handlerPair : _handlerList)
		{
			// A registered supertype matches its subclasses, e.g. the List entry matches
			// ArrayList.
			if (handlerPair._clazz.isAssignableFrom(clazz))
			{
				th = handlerPair.getTypeHandler();
				break;
			}
		}

		return th;
	}

	public TypeHandler<?> getTypeHandler(Object obj)
	{
		if (obj == null)
			return _nullTypeHandler;

		TypeHandler<?> th = null;
		Class<?> clazz = obj.getClass();

		// this could return the wrong handler (the default) or it could return the right one.
		th = findTypeHandler(clazz);

		// if we didn't find the class for this object, then there is still the chance that we missed one.
		// go get the config again.
		if (th == null)
		{
			// make sure we see the new handler entry.
			Map<String, String> typeHandlers = (Map<String, String>)GlobalContext.getContext().getZoneHandler("config").get("typeHandlers");

			// Entries found on a rescan are appended after those already in the list.
			updateHandlerRegistry(typeHandlers);

			// try again.
			th = findTypeHandler(clazz);
		}

		return th;
	}

	private HandlerPair getHandlerPair(String className, String typeHandlerName)
	{
		HandlerPair handlerPair;

		try
		{
			// The value class is loaded now. The handler class is only loaded when first used.
			Class<?> clazz = Class.forName(className);

			handlerPair = new HandlerPair(clazz, typeHandlerName);
		}
		catch (ClassNotFoundException e)
		{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair", "UNABLE_TO_LOAD_TYPEHANDLER", new Object[] {typeHandlerName, className});
			throw new RuntimeException(e);
		}

		return handlerPair;
	}

	private static class HandlerPair
	{
		private Class<?> _clazz;
		private String _typeHandlerName;
		private TypeHandler<?> _typeHandler;

		public HandlerPair(Class<?> clazz, String typeHandlerName)
		{
			_clazz = clazz;
			_typeHandlerName = typeHandlerName;
		}

		public TypeHandler<?> getTypeHandler()
		{
			// Created once on the first match and reused afterwards.
			if (_typeHandler == null)
			{
				if (logger.isLoggable(Level.FINE))
					logger.fine("Loading " + this);

				try
				{
					Class <? extends TypeHandler<?>> clazz = (Class<? extends TypeHandler<?>>)Class.class.cast(Class.forName(_typeHandlerName));
					// The handler class needs an accessible no-arg constructor. A failure here is
					// logged and rethrown wrapped.
					_typeHandler = clazz.cast(clazz.newInstance());

					if (logger.isLoggable(Level.FINE))
						logger.fine("Loading " + this);
				}
				catch (ClassNotFoundException e)
				{
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair", "UNABLE_TO_LOAD_TYPEHANDLER", new Object[] {_clazz.getCanonicalName(), _typeHandlerName});
					throw new RuntimeException(e);
				}
				catch (IllegalAccessException e)
				{
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair", "Failed to add type handler", e);
					throw new RuntimeException(e);
				}
				catch (InstantiationException e)
				{
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair", "Failed to add type handler", e);
					throw new RuntimeException(e);
				}
			}

			return _typeHandler;
		}

		@Override
		public String toString()
		{
			return "type:<" + _clazz + "> handlername:<" + _typeHandlerName + "> handler:<" + (_typeHandler == null ? "uninitialized" : _typeHandler.toString()) + ">";
		}

		@Override
		public boolean equals(Object other)
		{
			boolean equals = false;

			if (other != null && other instanceof HandlerPair)
			{
				HandlerPair otherpair = (HandlerPair)(getClass().cast(other));

				// The cached handler instance is not part of equality.
				equals = _clazz.equals(otherpair._clazz) && _typeHandlerName.equals(otherpair._typeHandlerName);
			}

			return equals;
		}
	}
}
