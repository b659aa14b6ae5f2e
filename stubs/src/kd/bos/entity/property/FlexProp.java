// Stand-in for the kd.bos platform class, which can't be had here: the flex-field property type, used only as a marker.
package kd.bos.entity.property;

/**
 * The flex-field property type.
 */
public class FlexProp {
}
