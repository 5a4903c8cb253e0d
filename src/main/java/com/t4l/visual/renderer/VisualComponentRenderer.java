package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Map;

/**
 * An interface that can be attached to {@link VisualComponent VisualComponents} to establish
 * their appearance.
 */
public interface VisualComponentRenderer<T extends VisualComponent> {

    /**
     * Marker type for the keys of the renderOptions map given to paint.
     */
    public interface RenderOption {

    }

    /**
     * A property type that can be used for invalidation.
     * 
     * @see #invalidate(VisualComponent, Collection, boolean)
     */
    public static class RendererProperty {
        /**
         * Equality and hashing depend only on the name, so two instances with the same name are
         * the same key in sets and maps.
         */
        String name;

        protected RendererProperty(String name) {
            // The name is required because hashCode, equals and toString all use it without a null
            // check.
            if (name == null) {
                throw new NullPointerException();
            }
            this.name = name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RendererProperty)) {
                return false;
            }
            RendererProperty other = (RendererProperty) obj;
            return other.name.equals(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Options compare by name, so equal-named instances act as one map key; unlike
     * RendererProperty, a null name is not rejected here and would fail in hashCode or equals.
     */
    public static class BasicRenderOption implements RenderOption {
        final String name;

        BasicRenderOption(String name) {
            this.name = name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BasicRenderOption)) {
                return false;
            }
            BasicRenderOption other = (BasicRenderOption) obj;
            return other.name.equals(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final RenderOption TICK_OPTION = new BasicRenderOption("Tick");

    public static final RenderOption INCLUDE_CHILDREN_OPTION = new BasicRenderOption("Include-Children");

    public static final RenderOption PREVIEW_MODE_OPTION = new BasicRenderOption("Preview-Mode");

    /**
     * Paint the visible aspects of the component defined by this renderer.
     */
    public void paint(Graphics2D g, T component, Map<RenderOption, Object> renderOptions);

    /**
     * Caches important aspects of the element.
     */
    public void cache(T component);

    /**
     * Uncaches the element.
     */
    public void uncache(T component);

    /**
     * Invalidates the cache of the specified properties.
     * 
     * @param visualComponent
     *            The component whose cache is being invalidated.
     * @param properties
     *            The properties that have been changed.
     * @param permanent
     *            If the invalidation is permanent or temporary.
     */
    public void invalidate(T visualComponent, Collection<RendererProperty> properties, boolean permanent);
}
