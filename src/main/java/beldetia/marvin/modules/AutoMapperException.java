package beldetia.marvin.modules;

/**
 * Thrown by AutoMapper when a reaction cannot be mapped.
 */
public class AutoMapperException extends Exception {
    public AutoMapperException(String message) {
        super(message);
    }
}
