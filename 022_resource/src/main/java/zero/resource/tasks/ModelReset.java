/*
 * Command-line task that resets the models' initial data through a DefaultGenerator built from the
 * application home; it reads no arguments and sets no exit code.
 */
package zero.resource.tasks;

import static zero.core.context.GlobalContext.zget;

import java.io.File;

import zero.resource.backends.sql.DefaultGenerator;

public class ModelReset {
  public void onCliSubTask() throws Exception {
    final File app = (File) zget("/event/apphome");
    final DefaultGenerator generator = new DefaultGenerator(app);

    generator.resetInitialData();

    // TODO Message user action complete.
  }
}
