package renderers

class RendererCallback(val renderer: Any)
