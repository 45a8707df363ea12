package com.talvotor.musicstudio3.Xound;

/**
 * Base class of the instrument file loaders.
 */
public abstract class InstrLoaderBase {
}
