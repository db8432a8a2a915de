package zero.core.tasks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * Default implementation of the onResolveHandlers method for an event called "task".  This takes in the string
 * value of "/event/task" and attempts to find a script that maps to this task.  All paths are virtualized
 * so "taskName" become "app/tasks/taskName" and then there's a search of all dependencies listed in
 * "/config/dependencies".
 *
 */
public class TaskResolver
{
	private static final String CLASS_NAME = TaskResolver.class.getCanonicalName();
	private static final Logger _logger   = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/**
	 * event handler which does the actual work to resolve the script
	 */
	public void onResolveHandlers()
	{
		// A missing "/event/task" comes back as null and fails with a localized message, so no
		// lookup of "app/tasks/null" is ever tried.
		final String clitask = GlobalContext.zget("/event/task", null);
		if (clitask == null)
		{
			throw new RuntimeException(_logger.getResourceBundle().getString("MISSING_TASK_ARG"));
		}

		// attempt to find this as a valid script

		File script = VDirectory.getVFile("app/tasks/" + clitask, (List<String>)GlobalContext.zget("/config/tasks/defaultExtensions"));
		// No dependency holds the script under any listed extension: this is logged as severe and
		// no handler is posted.
		if (script == null)
		{
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResolveHandlers", "TASK_IMPL_NOT_FOUND", clitask);
			return;
		}

		final HandlerInfo info = new HandlerInfo();
		try
		{
			info.handler = script.getCanonicalPath();
		}
		catch (IOException e)
		{
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResolveHandlers", "TASK_IMPL_NOT_FOUND", clitask, e);
			return;
		}

		final HandlerData handlerData = new HandlerData(info);
		// Posted only after the canonical path resolved, so listeners never see a partial handler.
		GlobalContext.zpost("/event/resolvedHandlers", handlerData);
	}
}
