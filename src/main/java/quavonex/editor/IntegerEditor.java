/*
 * Edits an integer property of the current object in a right-aligned formatted text field. The
 * field's formatter accepts only text that Integer.valueOf parses and the property interface
 * validates. Each change of the field's value commits it to the object and notifies the commit
 * listeners. refresh shows the object's value under a refreshing flag so that displaying it is not
 * written back. setCurrentObject only swaps the object, so refresh has to follow it.
 */
package quavonex.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;

public class IntegerEditor<Obj> extends JPanel implements PropertyAdaptor<Obj> {

    /**
     * Defaults to a field three columns wide.
     */
    public IntegerEditor(String label, PropertyInterface<Obj, Integer> iface) {
        this(label, 3, iface);
    }
    
    public IntegerEditor(String label, int width, PropertyInterface<Obj, Integer> iface) {
        this.label = label;
        this.iface = iface;
        listeners = new LinkedList<>();
        
        this.component = new JFormattedTextField(new JFormattedTextField.AbstractFormatter() {
            // Text such as "12a" fails Integer.valueOf and becomes a ParseException, as does a
            // number the property interface rejects. Either way the field's value stays at its
            // last valid number.
            public Object stringToValue(String text) throws ParseException {
                int value;
                try {
                    value = Integer.valueOf(text);
                }
                catch (NumberFormatException e) {
                    throw new ParseException(e.getMessage(), 0);
                }
                // the formatter has no current object, so validation runs without one
                if (iface.isValidPropertyValue(null, value)) {
                    return value;
                }
                else {
                    throw new ParseException(text, 0);
                }
            }
            // Only Integer values can be shown; anything else, null included, is refused with a
            // ParseException.
            public String valueToString(Object value) throws ParseException {
                if (value instanceof Integer) {
                    return String.valueOf(value);
                }
                else {
                    throw new ParseException(String.valueOf(value), 0);
                }
            }
        });
        
        this.component.setColumns(width);
        this.component.setHorizontalAlignment(SwingConstants.RIGHT);
        // Fires whenever the field's value changes, whether from committed typing or from refresh;
        // commit ignores the refresh case.
        this.component.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                commit();
            }
        });
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(this.component);
        
        obj = null;
        refreshing = false;
    }
    
    public Obj getCurrentObject() {
        return obj;
    }

    public void setCurrentObject(Saga2 r, Obj o) {
        if (obj != o) {
            obj = o;
        }
    }

    public String getLabel() {
        return label;
    }
    
    public JComponent getEditorComponent() {
        return this;
    }
    
    /**
     * The flag stops the value change made by setValue from running commit and writing the shown
     * value back.
     */
    public void refresh() {
        if (!refreshing) {
            refreshing = true;
            if (obj != null) {
                int value = iface.getPropertyValue(obj);
                component.setValue(value);
                component.setEnabled(iface.isPropertyEnabled(obj));
            }
            else {
                component.setEnabled(false);
            }
            refreshing = false;
        }
    }
    
    /**
     * commitEdit first pushes typed text into the value. If the text fails to parse, the last
     * valid value is kept and still written, and listeners are still told. Nothing is written
     * while no object is set or the value is not an Integer.
     */
    public void commit() {
        if (!refreshing) {
            try {
                component.commitEdit();
            }
            catch (ParseException e) {}
            Object value = component.getValue();
            if ((obj != null) && (value instanceof Integer)) {
                iface.setPropertyValue(obj, (Integer) value);
                for (PropertyInterfaceListener<Obj> l : listeners) {
                    l.onCommit(obj);
                }
            }
        }
    }
    
    public boolean isPropertyEnabled() {
        if ((obj != null) && iface.isPropertyEnabled(obj)) {
            return true;
        }
        return false;
    }

    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> l) {
        listeners.add(l);
        return this;
    }

    private JFormattedTextField component;
    private String label;
    private PropertyInterface<Obj, Integer> iface;
    private Obj obj;
    private boolean refreshing;
    private List<PropertyInterfaceListener<Obj>> listeners;
}
