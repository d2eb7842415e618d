// Stand-in for the hosting server: a module's configuration node, a map of bean properties.
// narrow(Class) gives a view implementing a settings interface over that map: getX/isX read a
// property, setX writes it and fires a PropertyChangeEvent named after it, newX makes a new node
// viewed as X, and addX appends to the array property "xs".
package org.idoox.config;

import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class Configurable {

    private final Map properties = new HashMap();
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    public Object narrow(Class settings) {
        return Proxy.newProxyInstance(settings.getClassLoader(), new Class[] {settings},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return call(method, args);
                    }
                });
    }

    private Object call(Method method, Object[] args) {
        String name = method.getName();
        if (name.startsWith("get") || name.startsWith("is")) {
            String property = Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3));
            Object value = properties.get(property);
            if (value == null && method.getReturnType().isPrimitive()) {
                throw new IllegalStateException("Property not set: " + property);
            }
            return value;
        }
        if (name.startsWith("set")) {
            set(Introspector.decapitalize(name.substring(3)), args[0]);
            return null;
        }
        if (name.startsWith("new")) {
            return new Configurable().narrow(method.getReturnType());
        }
        if (name.startsWith("add")) {
            String property = Introspector.decapitalize(name.substring(3)) + "s";
            Object[] old = (Object[]) properties.get(property);
            int length = old == null ? 0 : old.length;
            Object[] items = (Object[]) Array.newInstance(method.getParameterTypes()[0], length + 1);
            if (old != null) {
                System.arraycopy(old, 0, items, 0, length);
            }
            items[length] = args[0];
            set(property, items);
            return null;
        }
        throw new UnsupportedOperationException(method.toString());
    }

    private void set(String property, Object value) {
        Object old = properties.put(property, value);
        listeners.firePropertyChange(property, old, value);
    }
}
