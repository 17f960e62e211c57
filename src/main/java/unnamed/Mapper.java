package unnamed;

/**
 * Something that maps one value to another.
 */
public interface Mapper extends FunctionMarker {

   /**
    * Maps {@code value} to another value.
    */
   Object map(Object value);
}
