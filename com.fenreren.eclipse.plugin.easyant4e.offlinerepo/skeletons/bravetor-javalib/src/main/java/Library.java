/**
 * Library @bravetor.javalib.organisation@#@bravetor.javalib.module@;@bravetor.javalib.version@ of project
 * @bravetor.javalib.project.name@.
 */
public class Library {
}
