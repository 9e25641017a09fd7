package ru.renritec.rutubeplayer.player.controller.helper

/**
 * Подставляет в шаблон адреса значения параметров ({{...}}, %%pmid%%).
 */
interface IParametrizedTemplateFiller {
    fun fillParameters(template: String): String
}
