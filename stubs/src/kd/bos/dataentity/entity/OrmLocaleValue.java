// Stand-in for the kd.bos platform class, which can't be had here: the multi-language value a record holds.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
