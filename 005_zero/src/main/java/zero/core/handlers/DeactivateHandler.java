/*
 * When a request ends or the handler stops, reads the zone name stored at /event/zoneName and
 * deactivates that zone's handler from the registry; a missing name or handler does nothing.
 */
package zero.core.handlers;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

public class DeactivateHandler {

    public void onRequestEnd() {
        deactivateZones();
    }

    public void onStop() {
        deactivateZones();
    }

    private void deactivateZones() {
        String zoneName = (String) GlobalContext.zget("/event/zoneName");
        if (zoneName != null) {
            ZoneHandler zHandler = GlobalContext.getContext().getZoneRegistry().getZoneHandler(zoneName);
            if (zHandler != null)
            {
                zHandler.deactivate();
            }

        }
    }
}
