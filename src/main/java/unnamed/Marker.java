package unnamed;

/** A named sentinel value, compared by identity. */
public final class Marker {
   public final String name;

   public Marker(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
