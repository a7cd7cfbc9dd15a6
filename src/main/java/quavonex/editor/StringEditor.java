/*
 * Provides a one-field text editor for a GameString property of the current object. Typed text is
 * assembled into a GameString against the current ROM and checked by the property interface before
 * the field accepts it; stored values are shown as their source text. Each accepted value change
 * writes the value back to the object and then notifies the commit listeners in the order they
 * were added. Callers set the ROM and object with setCurrentObject and then call refresh to load
 * the field.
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

import quavonex.model.GameString;
import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;
import quavonex.model.scripting.ScriptAssemblerException;

public class StringEditor<Obj> extends JPanel implements PropertyAdaptor<Obj> {
    public StringEditor(String label, PropertyInterface<Obj, GameString> iface) {
        this.label = label;
        this.iface = iface;
        listeners = new LinkedList<PropertyInterfaceListener<Obj>>();
        final PropertyInterface<Obj, GameString> finalIface = iface;

        // Parsing fails with ParseException when there is no ROM, when assembling the text fails,
        // or when the property rejects the value; the field then keeps its previous value.
        component = new JFormattedTextField(new JFormattedTextField.AbstractFormatter() {
                public Object stringToValue(String text) throws ParseException {
                    if (rom == null) {
                        throw new ParseException(text, 0);
                    }
                    GameString value;
                    try {
                        value = new GameString(rom, text);
                    } catch (ScriptAssemblerException e) {
                        throw new ParseException(e.getMessage(), 0);
                    }
                    if (!finalIface.isValidPropertyValue(obj, value)) {
                        throw new ParseException(text, 0);
                    }
                    return value;
                }

                public String valueToString(Object value) throws ParseException {
                    // A value that is not a GameString, null included, or a missing ROM cannot be
                    // shown and fails formatting.
                    if (!(value instanceof GameString) || (rom == null)) {
                        throw new ParseException(String.valueOf(value), 0);
                    }
                    return ((GameString) value).getSource(rom);
                }
            });

        component.setColumns(12);
        // Any change of the field's value, including one made by refresh, triggers commit; the
        // refreshing flag is what stops a refresh from writing back.
        component.addPropertyChangeListener("value", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    commit();
                }
            });

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(component);
        obj = null;
        refreshing = false;
    }

    public Obj getCurrentObject() {
        return obj;
    }

    public void setCurrentObject(Saga2 rom, Obj obj) {
        this.rom = rom;
        // Switching objects does not reload the field; refresh must be called for that.
        if (this.obj != obj) {
            this.obj = obj;
        }
    }

    public String getLabel() {
        return label;
    }

    public JComponent getEditorComponent() {
        return this;
    }

    public void refresh() {
        // setValue below fires the value listener, which calls commit; the flag makes that commit
        // return at once, so the object is not rewritten with its own value and listeners are not
        // notified.
        if (refreshing) {
            return;
        }
        refreshing = true;

        if (obj != null) {
            GameString value = iface.getPropertyValue(obj);
            component.setValue(value);
            component.setEnabled(iface.isPropertyEnabled(obj));
        } else {
            component.setEnabled(false);
        }

        refreshing = false;
    }

    public void commit() {
        if (refreshing) {
            return;
        }

        try {
            // Text that fails to parse is dropped here, so the value written below is the last one
            // the field accepted, possibly the one already stored.
            component.commitEdit();
        } catch (ParseException e) {
        }

        Object value = component.getValue();
        if ((obj != null) && (value instanceof GameString)) {
            iface.setPropertyValue(obj, (GameString) value);
            // Listeners run on every write, even when the value is unchanged.
            for (PropertyInterfaceListener<Obj> listener : listeners) {
                listener.onCommit(obj);
            }
        }
    }

    public boolean isPropertyEnabled() {
        if ((obj != null) && (iface.isPropertyEnabled(obj))) {
            return true;
        } else {
            return false;
        }
    }

    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener) {
        listeners.add(listener);
        return this;
    }

    private JFormattedTextField component;
    private String label;
    private PropertyInterface<Obj, GameString> iface;
    private Saga2 rom;
    private Obj obj;
    private boolean refreshing;
    private List<PropertyInterfaceListener<Obj>> listeners;
}
