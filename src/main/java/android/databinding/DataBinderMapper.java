/*
 * Holds only the constant the data binding runtime reads; there are no methods or state.
 */
package android.databinding;

/**
 * The part of the app's generated mapper that the runtime reads when ViewDataBinding loads: the
 * app's minimum SDK, which makes the runtime keep the binding in the root's R.id.dataBinding tag.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;
}
