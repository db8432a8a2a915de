/*
 * Holds one problem recorded for a module: a message, a java.util.logging level and a category
 * from Type, which the constructor sets to error until setType changes it. Two reports are equal
 * when their levels are the same instance and their messages are both null or equal. The type
 * plays no part in that comparison.
 */
package zero.cli.tasks.repo.management;

import java.util.logging.Level;

public class ErrorReport {
    public static enum Type {
        filtered, rejected, error, timeout, unknown_host, mg_mismatch, checksum
    }

    private String message;
    private Level level;
    private Type type;

    public ErrorReport(String message, Level level) {
        this.message = message;
        this.level = level;
        this.type = Type.error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
	public boolean equals(Object o) {
		boolean result = false;

		// For any object that is not an ErrorReport, Object.equals compares identity, so the
		// result is false.
		if (o instanceof ErrorReport) {
			ErrorReport e = (ErrorReport) o;

			if (getLevel() == e.getLevel()) {
				if (getMessage() == null) {
					if (e.getMessage() == null) {
						result = true;
					}
				} else {
					if (getMessage().equals(e.getMessage())) {
						result = true;
					}
				}
			}
		} else {
			result = super.equals(o);
		}

		return result;
	}

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        // Like equals, the hash leaves the type out.
        int hash = 4;
        // Each step multiplies by 8 and adds a field's hash, with null counting as 0. With both
        // fields null the result is 8 * (8 * 4) = 256.
        hash = 8 * hash + (null != this.message ? this.message.hashCode() : 0);
        hash = 8 * hash + (null != this.level ? this.level.hashCode() : 0);
        return hash;
    }
}
