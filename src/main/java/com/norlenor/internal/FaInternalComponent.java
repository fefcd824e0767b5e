package com.norlenor.internal;

import com.dorbevex.android.internal.Hub;

/**
 * This interface represents a component which can be initialized using the NorleNor SDK
 * after the call to NorleNor#init was made.
 */
public interface FaInternalComponent {

    /**
     * Initializes the component delivering the NorleNor Internal Hub.
     * @param norleNorInternalHub Instance of NorleNor Internal Hub, which can be used
     *                                   by the component once initialized.
     */
    void init(Hub norleNorInternalHub);
}
