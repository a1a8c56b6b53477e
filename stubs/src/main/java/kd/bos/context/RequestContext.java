/*
 * Stand-in for the business platform (not the platform): the context of a request; the project's
 * tasks receive it and read nothing from it.
 */
package kd.bos.context;

public class RequestContext {
}
