package zero.core.logging;

import java.io.IOException;

/**
* A file handler configured through the
* "zero.core.logging.TraceHandler" properties of the log manager.
*/

public class TraceHandler extends BaseFileHandler
{

  public TraceHandler() throws IOException, SecurityException
  { 
	  // LoggingConfigurator sets the pattern, count and append properties under this class's name.
	  super(TraceHandler.class);
  }
}
