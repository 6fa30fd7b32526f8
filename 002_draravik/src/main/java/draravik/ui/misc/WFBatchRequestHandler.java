/*
 * Declares an empty public class; it holds no state or methods.
 */
package draravik.ui.misc;

public class WFBatchRequestHandler
{
}
