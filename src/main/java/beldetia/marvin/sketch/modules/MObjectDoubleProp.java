package beldetia.marvin.sketch.modules;

/**
 * Sketcher class holding a double-valued property of an MObject, with an
 * optional constraint on its value.
 */
public class MObjectDoubleProp {
    
    /**
     * Constraints of the double value. Unconstrained, nonnegative, positive.
     */
    public static final int UNCONSTRAINED = 0;
    public static final int NONNEGATIVE = 1;
    public static final int POSITIVE = 2;
    
    
    /**
     * The name of the property.
     */
    private String name;

    /**
     * The kind of the property.
     */
    private int kind;
    
    /**
     * The custom value set by the user. Null if it is not set.
     */
    private Double value;
    
    /**
     * The default value of the property.
     */
    private double defaultValue;
    
    /**
     * The limit of the property value.
     */
    private double limit;
    
    /**
     * The modification state of the property.
     * True value indicates that the property has been changed.
     * Default value is false.
     */
    private boolean modified;
    
    /**
     * The constraint on the value: UNCONSTRAINED, NONNEGATIVE or POSITIVE.
     */
    private int constraint;
    
    
    /**
     * Constructor of the property.
     * 
     * @param name property name
     * @param kind the kind of the property
     * @param value the value of the property
     * @param defaultValue default value of the property
     * @param limit limit of the property value
     * @param constraint UNCONSTRAINED, NONNEGATIVE or POSITIVE
     */
    public MObjectDoubleProp(String name, int kind, Double value, double defaultValue, double limit, int constraint) {
        // The constructor never checks the given value against the constraint; only setValue does.
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.defaultValue = defaultValue;
        this.limit = limit;
        this.constraint = constraint;
        // A property starts unmodified even when a custom value is passed in.
        modified = false;
    }
    
    
    /**
     * Returns the name of the property.
     * @return name of the property
     */
    public String getName() {
        return name;
    }
    
    
    /**
     * Gets the kind of the property.
     *
     * @return the kind of the property
     */
    public int getKind() {
        return kind;
    }

    
    /**
     * Returns the default value of the property.
     * @return default value of the property
     */
    public double getDefaultValue() {
        return defaultValue;
    }
    
    
    /**
     * Returns the custom value of the property. If it is null, it is not set.
     * @return value of the property
     */
    public Double getValue() {
        return value;
    }
    
    
    /**
     * Returns the modification state of the property.
     * @return true if it has been changed at least once, false
     * otherwise. Default value is false.
     */
    public boolean isModified() {
        return modified;
    }
    

    /**
     * Returns the limit of the property.
     * @return limit of the property
     */
    public double getLimit() {
        return limit;
    }
    
    
    /**
     * Clears a MObjectDoubleProp. Sets its value to null and marks it as
     * modified.
     */
    public void clear() {
        value = null;
        // Marks the property modified even if no custom value was set before.
        modified = true;
    }
    
    

    /**
     * Setter of the value of the MObjectDoubleProp. It checks the constraint of the value.
     * @param v the new value
     * @throws IllegalArgumentException if double value cannot be read from the {@link String},
     * or nonnegativity or positivity constraint cannot be satisfied.
     */
    public void setValue(String v) throws IllegalArgumentException {
        double d;
        try {
            // A null string throws NullPointerException, which this catch does not turn into
            // IllegalArgumentException.
            d = Double.valueOf(v);
        }
        catch(NumberFormatException nfex) {
            throw new IllegalArgumentException("\"" + v + "\" is not a real number");
        }
        
        // -0.0 is not less than 0.0, so "-0" passes the nonnegative check.
        if (constraint == NONNEGATIVE && d < 0.0) {
            throw new IllegalArgumentException("\"" + v + "\" is not a nonnegative number");
        }
        
        // Unlike NONNEGATIVE, this rejects zero as well.
        if (constraint == POSITIVE && d <= 0.0) {
            throw new IllegalArgumentException("\"" + v + "\" is not a positive number");
        }
        
        // The value is stored and marked modified only if it differs from the current one; with no
        // custom value the default is compared instead. With default 1.5 and no value set,
        // setValue("1.5") leaves value null and modified false.
        if (value == null && d != defaultValue || value != null && value.doubleValue() != d) {
            modified = true;
            value = new Double(d);
        }
    }

}
