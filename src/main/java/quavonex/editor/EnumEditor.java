/*
 * Edits an enum-valued property of the current object through a combo box whose rows are the given
 * constants. The box's model keeps the choice as an index. Any selection change, by the user or by
 * refresh, calls commit. commit writes the chosen constant through the property interface and
 * notifies listeners. refresh raises a refreshing flag so that showing the object's value does not
 * write it back. setCurrentObject only swaps the object, so refresh must follow it.
 */
package quavonex.editor;

import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.PropertyInterface;
import quavonex.model.Saga2;

public class EnumEditor<Obj, E extends Enum<E>> extends JPanel implements PropertyAdaptor<Obj> {

    /**
     * Rows are the constants' toString text, and the selection is held as an index into values.
     */
    private class EnumEditorBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {

        private int selected = 0;

        public EnumEditorBoxModel() {
        }

        public int getSize() {
            return values.length;
        }

        public String getElementAt(int index) {
            return values[index].toString();
        }

        public Object getSelectedItem() {
            // The item text, as getElementAt gives it, so JComboBox finds the selected index.
            return getElementAt(selected);
        }

        /**
         * Selects the first row whose text equals the item. Non-strings and unknown text leave the
         * selection unchanged.
         */
        public void setSelectedItem(Object anItem) {
            if (anItem instanceof String) {
                String s = (String) anItem;
                for (int i = 0; i < getSize(); i++) {
                    if (s.equals(getElementAt(i))) {
                        setSelectedIndex(i);
                        break;
                    }
                }
            }
        }

        /**
         * The index starts at 0, so before any refresh or user choice this is the first constant.
         */
        public E getSelectedValue() {
            return values[selected];
        }

        /**
         * Every selection change tells the box and commits. During refresh the refreshing flag
         * turns that commit into a no-op.
         */
        public void setSelectedIndex(int index) {
            selected = index;
            // An interval of -1, -1 tells the combo box that the selection changed, not the rows.
            fireContentsChanged(this, -1, -1);
            EnumEditor.this.commit();
        }
    }
    
    public EnumEditor(String label, E[] values, PropertyInterface<Obj, E> iface) {
        this.label = label;
        this.values = values;
        this.iface = iface;
        commitListeners = new LinkedList<>();
        
        model = new EnumEditorBoxModel();
        box = new JComboBox<>(model);
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        add(box);
    }

    public Obj getCurrentObject() {
        return obj;
    }
    
    /**
     * The Saga2 argument is not used, and the box keeps its old choice until refresh is called.
     */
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
     * The refreshing flag turns the commit triggered by setSelectedIndex into a no-op. If the
     * current value is not among values, the box keeps its previous choice and its enabled state.
     */
    public void refresh() {
        if (!refreshing) {
            refreshing = true;
            if (obj != null) {
                E value = iface.getPropertyValue(obj);
                for (int index = 0; index < values.length; index++) {
                    E v = values[index];
                    if (v.equals(value)) {
                        model.setSelectedIndex(index);
                        box.repaint();
                        box.setEnabled(iface.isPropertyEnabled(obj));
                        break;
                    }
                }
            }
            else {
                box.setEnabled(false);
            }
            refreshing = false;
        }
    }
    
    /**
     * Writes the chosen constant, then tells each listener in the order it was added.
     */
    public void commit() {
        if ((obj != null) && !refreshing) {
            iface.setPropertyValue(obj, model.getSelectedValue());
            for (PropertyInterfaceListener<Obj> l : commitListeners) {
                l.onCommit(obj);
            }
        }
    }
    
    public boolean isPropertyEnabled() {
        if ((obj != null) && iface.isPropertyEnabled(obj)) {
            return true;
        }
        return false;
    }

    /**
     * Returns this so an editor can be built and wired inside one array initializer.
     */
    public PropertyAdaptor<Obj> addCommitListener(PropertyInterfaceListener<Obj> listener) {
        commitListeners.add(listener);
        return this;
    }

    private E[] values;
    private EnumEditorBoxModel model;
    private JComboBox<String> box;
    private String label;
    private PropertyInterface<Obj, E> iface;
    private Obj obj;
    private boolean refreshing;
    private List<PropertyInterfaceListener<Obj>> commitListeners;
}
