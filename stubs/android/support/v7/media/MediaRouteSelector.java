// Stand-in for the support library's MediaRouteSelector (mediarouter-v7 is not served): the control categories wanted.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector
{
    final List<String> categories;

    private MediaRouteSelector(List<String> categories)
    {
        this.categories = categories;
    }

    public static final class Builder
    {
        private final List<String> categories = new ArrayList<>();

        /**
         * A null category is accepted here; the support library throws IllegalArgumentException.
         */
        public Builder addControlCategory(String category)
        {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build()
        {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
