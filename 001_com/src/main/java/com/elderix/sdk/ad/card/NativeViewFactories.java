/*
 * Holds a static registry from creative type to the card factory that builds it, filled once when
 * the class loads. The keys are enum ordinals, so the mapping follows the declaration order of
 * CreativeType. registeredTypes records the same keys with true for callers that only need to test
 * support.
 */
package com.elderix.sdk.ad.card;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.elderix.sdk.model.creative.CreativeType;

public class NativeViewFactories {
    private static SparseArray<CardFactory> factories = null;
    private static SparseBooleanArray registeredTypes = null;

    static {
        NativeViewFactories.factories = new SparseArray<CardFactory>();

        // Three native types and seven card types are registered, and each factory instance is
        // shared by every card of its type.
        NativeViewFactories.factories.put(CreativeType.NATIVE_VIDEO.ordinal(), new NativeVideoView.Factory());
        NativeViewFactories.factories.put(CreativeType.NATIVE_IMAGE.ordinal(), new NativeImageCard.ImageCardFactory());
        NativeViewFactories.factories.put(CreativeType.NATIVE_ANIMATION.ordinal(), new NativeSlideshowCard.SlideshowCardFactory());

        NativeViewFactories.factories.put(CreativeType.CARD_IMAGE_GENERAL.ordinal(), new ImageCard.ImageCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_IMAGE_POSTER.ordinal(), new ImagePosterCard.PosterCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_ANIMATION_GENERAL.ordinal(), new SlideshowCard.SlideshowCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_ANIMATION_POSTER.ordinal(), new PosterCard.PosterCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_VIDEO_GENERAL.ordinal(), new EngageVideoCard.EngageVideoCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_VIDEO_POSTER.ordinal(), new VideoPosterCard.VideoPosterCardFactory());
        NativeViewFactories.factories.put(CreativeType.CARD_VIDEO_VAST.ordinal(), new VideoHornCard.VideoHornCardFactory());

        NativeViewFactories.registeredTypes = new SparseBooleanArray();

        // Built from the final key set, so it lists exactly the types that getFactory can serve.
        for (int i = 0; i < NativeViewFactories.factories.size(); i++) {
            NativeViewFactories.registeredTypes.put(NativeViewFactories.factories.keyAt(i), true);
        }
    }

    public static CardFactory getFactory(final CreativeType type) {
        // Returns null for a type with no registered factory, because SparseArray.get yields null
        // for a missing key; a null type throws.
        return NativeViewFactories.factories.get(type.ordinal());
    }

    public static SparseBooleanArray getRegisteredTypes() {
        // Returns the shared array itself, so any change a caller makes affects every later
        // reader.
        return NativeViewFactories.registeredTypes;
    }
}
