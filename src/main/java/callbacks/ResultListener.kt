package callbacks

/**
 * Marks a class that receives results for the main activity.
 */
interface ResultListener
