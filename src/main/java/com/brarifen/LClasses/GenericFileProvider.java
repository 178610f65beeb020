package com.brarifen.LClasses;

/**
 * Empty subclass; all behaviour comes from its superclass.
 */
public class GenericFileProvider extends android.support.v4.content.FileProvider {
}
