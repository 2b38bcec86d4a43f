package beldetia.marvin.common.swing;

/**
*      Components that are created from a MAction
*      implement this interface.
*<br/>
*/
public interface MActionComponent {
    /**
    *       Returns the application defined data associated with the
    *       component, or null.
    */
    Object getComponentData();

    /**
    *       Detaches the component from its action.
    */
    void detach();
}
